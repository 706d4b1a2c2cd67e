/*
 * Gives the data gateway servlet its own class name without adding behaviour.
 */
package eu.fenvatia.ftp4elo.http;

import eu.fenvatia.datagateway.DataGateway;

public class Ftp4EloSimpleDataGatewayServlet extends DataGateway {

    private static final long serialVersionUID = 8238698560978356292L;

}
