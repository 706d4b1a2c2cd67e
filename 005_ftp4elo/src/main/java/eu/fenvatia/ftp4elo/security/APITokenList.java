/*
 * A list of API tokens with a lookup by token code.
 */
package eu.fenvatia.ftp4elo.security;

import java.util.ArrayList;

public class APITokenList extends ArrayList<APIToken> {
	private static final long serialVersionUID = 1797527339749285566L;

	/**
	 * Returns the first unlocked token whose code equals tokenCode, compared case-sensitively, or
	 * null if none matches.
	 */
	public APIToken verify( String tokenCode )
	{
		APIToken ret = null;
		for( APIToken apiToken: this ) {
			if( !apiToken.isLocked() ) {
				if( apiToken.getToken().equals(tokenCode) )
				{
					ret = apiToken;
					break;
				}						
			}
		}
		return ret;
	}
}
