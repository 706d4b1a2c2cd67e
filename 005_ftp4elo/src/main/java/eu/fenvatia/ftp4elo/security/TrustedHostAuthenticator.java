/*
 * Defines an authenticator under the method name TRUSTEDHOST whose doAuthenticate returns false
 * for every request, so a combined chain moves on to its next authenticator.
 */
package eu.fenvatia.ftp4elo.security;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;

public class TrustedHostAuthenticator extends AuthenticatorBase {

	@Override
	protected boolean doAuthenticate(
			Request request,
			HttpServletResponse response )
			throws IOException {
		return false;
	}

	@Override
	protected String getAuthMethod() {
		return "TRUSTEDHOST";
	}

}
