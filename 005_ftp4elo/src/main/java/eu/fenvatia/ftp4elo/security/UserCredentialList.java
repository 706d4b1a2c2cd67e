/*
 * A list of user credentials with a case-insensitive lookup.
 */
package eu.fenvatia.ftp4elo.security;

import java.util.ArrayList;

public class UserCredentialList
	extends ArrayList<UserCredential> {

	private static final long serialVersionUID = 1L;

	/**
	 * Matches either the bare user name or the domain-qualified full name and returns the first
	 * hit or null; a null name throws NullPointerException.
	 */
	public UserCredential getByName(
			String name ) {
		UserCredential ret = null;
		for( UserCredential nc: this ) {
			if( name.equalsIgnoreCase(nc.getUserName())
					|| name.equalsIgnoreCase(nc.getFullName())) {
				ret = nc;
				break;
			}
		}
		return ret;
	}

	public void ensureDigests() {
	}
}
