package eu.fenvatia.ftp4elo.security;

import java.util.UUID;

/**
 * A named role of the credential store; users and API tokens refer to it by its id.
 */
public class SecurityRole {

	/**
	 * Each new role gets a fresh random id. References store this id, not the name.
	 */
	private String id = UUID.randomUUID().toString();
	private String name;

	public SecurityRole() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns a new reference on every call.
	 */
	public SecurityRoleRef getReference() {
		return new SecurityRoleRef(id);
	}
}
