/*
 * Lists four data service kinds; declaration order fixes each ordinal.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

/*
 * Supported DataService
 */
public enum DataServiceType
{
	UDS,
	SAPIdxConnector,
	DataGateway,
	JDBC
}
