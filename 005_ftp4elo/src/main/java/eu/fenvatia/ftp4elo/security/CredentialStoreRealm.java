/*
 * Serves as a Tomcat realm over the credential store. Logins are checked by comparing the SHA-256
 * digest of the entered password with the user's stored SHA-256 digest. Principals carry the names
 * of the user's roles, resolved by id.
 */
package eu.fenvatia.ftp4elo.security;

import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.ArrayList;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.MessageDigestCredentialHandler;
import org.apache.catalina.realm.RealmBase;

public class CredentialStoreRealm extends RealmBase {
	
	private CredentialStore store;
	
	public CredentialStoreRealm(CredentialStore store) throws NoSuchAlgorithmException {
		MessageDigestCredentialHandler ch = new MessageDigestCredentialHandler();
		ch.setAlgorithm("sha-256");
		this.store = store;
		setCredentialHandler(ch);
	}
	
	@Override
	protected String getPassword(String userName) {
		UserCredential nc = store.getUserCredentials().getByName(userName);
		if( nc != null ) {
			// The stored hex digest, not a clear password, is what the SHA-256 credential handler
			// matches against.
			return nc.getDigestSHA256();
		}
		return null;
	}

	@Override
	protected Principal getPrincipal(String userName) {
		UserCredential nc = store.getUserCredentials().getByName(userName);
		ArrayList<String> roles = new ArrayList<String>();
		if( nc != null && nc.getRoles() != null ) {
			for( SecurityRoleRef r: nc.getRoles() ) {
				SecurityRole sr = store.getSecurityRoles().getById(r.getRoleId());
				if( sr != null ) {
					roles.add(sr.getName());
				}
			}
		}
		// A user without a SHA-256 digest gets no principal, even when found.
		if( nc != null && nc.hasDigest() ) {
			return new GenericPrincipal(nc.getUserName(), roles);
		} else {
			return null;
		}
	}
}
