package eu.fenvatia.ftp4elo.security;

/**
 * An API key of credentials.json: the token a client sends (header X-API-Token or parameter
 * token), the user it acts as and the roles it grants; a locked token is refused.
 */
public class APIToken {

	private String token;
	private String userName;
	private boolean locked;
	/**
	 * Starts empty, so a token whose roles are not set grants no role.
	 */
	private SecurityRoleRefCollection roles = new SecurityRoleRefCollection();

	public String getToken() {
		return token;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isLocked() {
		return locked;
	}

	public SecurityRoleRefCollection getRoles() {
		return roles;
	}
}
