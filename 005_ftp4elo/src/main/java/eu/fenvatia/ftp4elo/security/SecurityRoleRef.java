package eu.fenvatia.ftp4elo.security;

/**
 * A reference to a SecurityRole by its id, as users and API tokens hold it in credentials.json.
 */
public class SecurityRoleRef {

	private String roleId;

	/**
	 * This constructor leaves the role id null.
	 */
	public SecurityRoleRef() {
	}

	public SecurityRoleRef(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleId() {
		return roleId;
	}
}
