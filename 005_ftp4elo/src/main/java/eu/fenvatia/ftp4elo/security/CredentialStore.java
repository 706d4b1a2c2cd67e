/*
 * Holds the API tokens, client secrets, roles, trusted hosts and user credentials that the
 * authenticators and realm consult, loaded from one JSON document through Gson. Users refer to
 * roles by id, so role names are resolved through the role collection. registerCredential creates
 * missing roles on demand and links users to them by reference. isDirty reports whether any user
 * credential changed, for example when a clear password was encrypted or a new digest computed.
 */
package eu.fenvatia.ftp4elo.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CredentialStore {

	private APITokenList apiKeys = new APITokenList();
	private AzureClientSecretCollection clientSecrets = new AzureClientSecretCollection();
	private SecurityRoleCollection securityRoles = new SecurityRoleCollection();
	private TrustedHostCollection trustedHosts = new TrustedHostCollection();
	private UserCredentialList userCredentials = new UserCredentialList();
	
	public APITokenList getApiKeys() {
		return apiKeys;
	}

	public void setApiKeys(APITokenList apiTokens) {
		this.apiKeys = apiTokens;
	}

	public static CredentialStore fromFile(
			File file )
			throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		// The bytes are decoded as UTF-8 whatever the platform default is.
		String json = new String(data,"UTF-8");
		return CredentialStore.fromJson(json);
	}
	
	public static CredentialStore fromJson(
			String json ) {
		GsonBuilder gb = new GsonBuilder();
		Gson gson = gb.create();
		// Gson builds the store through its no-argument constructor, so a collection absent from
		// the JSON keeps its empty default.
		return gson.fromJson(json, CredentialStore.class);
	}

	public ArrayList<String> getRoleNames(
			SecurityRoleRefCollection coll) {
		ArrayList<String> ret = new ArrayList<>();
		// References whose id matches no role are skipped, so the result can be shorter than coll.
		for( SecurityRoleRef r: coll ) {
			SecurityRole role = securityRoles.getByRef(r);
			if( role != null ) {
				ret.add(role.getName());
			}
		}
		return ret;
	}

	public boolean isDirty() {
		boolean ret = false;
		for( UserCredential nc: userCredentials ) {
			if( nc.isDirty() ) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public SecurityRole registerRole(String roleName) {
		// The lookup ignores case, so registering "Admin" when "admin" exists returns the existing
		// role.
		SecurityRole role = securityRoles.getByName(roleName);
		if( role == null ) {
			role = new SecurityRole();
			role.setName(roleName);
			securityRoles.add(role);
		}
		return role;
	}

	public UserCredential registerCredential(
			String userName,
			String password,
			List<String> roles )
			throws Exception {
		// An existing user is updated in place; the match uses the user name or the
		// domain-qualified name, ignoring case.
		UserCredential nc = userCredentials.getByName(userName);
		if( nc == null ) {
			userCredentials.add(nc = new UserCredential());
		}
		nc.setUserName(userName);
		nc.setPassword(password);
		// A null roles list keeps the user's current roles, while an empty list clears them.
		if( roles != null ) {
			nc.getRoles().clear();
			for( String r: roles ) {
				SecurityRole sr = registerRole(r);
				// The user stores the role's reference, not the role object.
				nc.getRoles().add(sr.getReference());
			}
		}
		return nc;
	}

	public AzureClientSecretCollection getClientSecrets() {
		return clientSecrets;
	}

	public void setClientSecrets(
			AzureClientSecretCollection clientSecrets) {
		this.clientSecrets = clientSecrets;
	}

	public UserCredentialList getUserCredentials() {
		return userCredentials;
	}

	public void setUserCredentials(
			UserCredentialList userCredentials) {
		this.userCredentials = userCredentials;
	}

	public SecurityRoleCollection getSecurityRoles() {
		return securityRoles;
	}

	public void setSecurityRoles(
			SecurityRoleCollection securityRoles) {
		this.securityRoles = securityRoles;
	}

	public TrustedHostCollection getTrustedHosts() {
		return trustedHosts;
	}

	public void setTrustedHosts(
			TrustedHostCollection trustedHosts) {
		this.trustedHosts = trustedHosts;
	}
}
