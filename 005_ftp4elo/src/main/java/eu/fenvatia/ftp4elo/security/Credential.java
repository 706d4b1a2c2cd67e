/*
 * An empty abstract base with only a no-argument constructor.
 */
package eu.fenvatia.ftp4elo.security;

public abstract class Credential {	

	public Credential() {
		
	}
}
