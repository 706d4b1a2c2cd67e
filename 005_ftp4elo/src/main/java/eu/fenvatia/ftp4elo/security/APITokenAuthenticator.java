/*
 * Authenticates a Tomcat request by an API token, read from the X-API-Token header or else from
 * the token parameter. The token is checked against the store's token list. On a match, its role
 * references become role names and a principal is registered with the request.
 */
package eu.fenvatia.ftp4elo.security;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;

public class APITokenAuthenticator
	extends AuthenticatorBase {
	
	private CredentialStore store;
	
	public APITokenAuthenticator( CredentialStore store )
	{
		this.store = store;
	}
	
	@Override
	protected boolean doAuthenticate(
			Request request,
			HttpServletResponse response )
			throws IOException {
		// Find token: first try Header "X-API-Token"
		boolean ret = false;
		String apiToken = request.getHeader("X-API-Token");
		// An empty header counts as missing, so the parameter is tried next.
		if( apiToken == null || apiToken.length() == 0 ) {
			apiToken = request.getParameter("token");
		}
		if( apiToken != null && apiToken.length() > 0 ) {
			APIToken token = store.getApiKeys().verify(apiToken);
			if( token != null ) {
				String userName = token.getUserName();
				if( userName == null || userName.length() == 0 ) {
					// A token without a user name is registered under the token string itself.
					userName = apiToken;
				}
				ArrayList<String> roles = store.getRoleNames(token.getRoles());
				GenericPrincipal p = new GenericPrincipal(
						userName,
						roles
				);
				// The token string is also passed to register as the password value, under the
				// APITOKEN method.
				register(request, response, p, getAuthMethod(), userName, apiToken );
				ret = true;
			}
		}
		return ret;
	}

	@Override
	protected String getAuthMethod() {
		return "APITOKEN";
	}

}
