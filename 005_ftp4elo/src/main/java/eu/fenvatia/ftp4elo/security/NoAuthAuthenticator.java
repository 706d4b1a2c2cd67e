/*
 * Authenticates one path without credentials. A request whose URI equals /config.zip, ignoring
 * case, is registered as user admin with the roles manager and admin. Every other request is left
 * unauthenticated.
 */
package eu.fenvatia.ftp4elo.security;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoAuthAuthenticator extends AuthenticatorBase {

	protected Logger log = LoggerFactory.getLogger(NoAuthAuthenticator.class);
	
	@Override
	protected boolean doAuthenticate(
			Request request,
			HttpServletResponse response )
			throws IOException {
		String uri = request.getRequestURI();
		if( uri.equalsIgnoreCase("/config.zip" ) ) {
			ArrayList<String> roles = new ArrayList<String>();
			roles.add("manager");
			roles.add("admin");
			GenericPrincipal p = new GenericPrincipal(
					"admin",
					roles
			);
			// The fixed name admin is passed to register as both the user name and the password
			// value.
			register(request, response, p, getAuthMethod(), "admin", "admin" );
			return true;
		}
		return false;
	}

	@Override
	protected String getAuthMethod() {
		return "NOAUTH";
	}

}
