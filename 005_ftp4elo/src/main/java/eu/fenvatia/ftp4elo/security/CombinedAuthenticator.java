/*
 * Chains several Tomcat authenticators and accepts a request as soon as one of them authenticates
 * it, trying them in list order.
 */
package eu.fenvatia.ftp4elo.security;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;

public class CombinedAuthenticator extends	AuthenticatorBase {

    private List<AuthenticatorBase> authList = new ArrayList<AuthenticatorBase>();
	
	public CombinedAuthenticator()
	{
		
	}
	
	public CombinedAuthenticator( AuthenticatorBase... list ) {
		authList.clear();
		authList.addAll(Arrays.asList(list));
	}

	public CombinedAuthenticator( List<AuthenticatorBase> list ) {
		authList.clear();
		authList.addAll(list);
	}

	@Override
	protected boolean doAuthenticate(Request request,
			HttpServletResponse response) throws IOException {
		boolean ret = false;
		for( int i = 0; i < authList.size(); i++ ) {
			// On every request, each child is handed this authenticator's container before its
			// authenticate call.
			authList.get(i).setContainer(getContainer());
			// The first child that returns true ends the loop, and later children are not
			// consulted. With an empty list the result is false.
			if( authList.get(i).authenticate(request, response) ) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	@Override
	protected String getAuthMethod() {
		return "COMBINED";
	}

}
