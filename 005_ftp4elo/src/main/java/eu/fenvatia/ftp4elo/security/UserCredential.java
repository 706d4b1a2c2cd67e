/*
 * Holds one user's login data: name, optional domain, password, digests and role references.
 * Passwords are stored encrypted through the imported Utils helper. setPassword also derives the
 * SHA-256 hex digest of the clear password, which the realm checks logins against. The dirty flag
 * records such changes, and CredentialStore.isDirty reports it.
 */
package eu.fenvatia.ftp4elo.security;

import de.elo.security.Utils;

import org.apache.commons.codec.digest.DigestUtils;

public class UserCredential {
	
	private String userName;
	private String password;
	private String digestMD5;
	private String digestSHA256;
	private String digestBCrypt;
	private String domainName;
	/**
	 * Transient, so Gson neither reads nor writes it; it starts false after loading.
	 */
	private transient boolean dirty;
	private SecurityRoleRefCollection roles = new SecurityRoleRefCollection();
	
	public UserCredential() {
	}
	
	public String getFullName() {
		String ret = userName;
		if( domainName != null && domainName.length() > 0 ) {
			// For domain "corp" and user "jdoe" this gives corp\jdoe.
			ret = domainName + "\\" + ret;
		}
		return ret;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() throws Exception {
		if( password != null
				&& password.length() > 0 ) {
			// Encrypted values are decrypted on read, so callers receive clear text; any other
			// value is returned as stored.
			if( Utils.isEncrypted1(password) ) {
				return Utils.decryptPassword1(password);
			}
		}
		return password;
	}

	public void setPassword(String password)
		throws Exception {
		if( password != null
				&& password.length() > 0 ) {
			String decPwd = null;
			// Clear text is encrypted before storing and marks the credential dirty. An already
			// encrypted value is decrypted only to compute the digest.
			if( !Utils.isEncrypted1(password) ) {
				decPwd = password;
				password = Utils.encryptPassword1(password);
				dirty = true;
			} else {
				decPwd = Utils.decryptPassword1(password);
			}
			if( decPwd != null && decPwd.length() > 0)
			{
				String sha256 = DigestUtils.sha256Hex(decPwd);
				// The digest is replaced, and dirty set, only when it differs ignoring case, so
				// setting the same encrypted password again leaves the flag alone.
				if( !sha256.equalsIgnoreCase(digestSHA256)) {
					dirty = true;
					this.digestSHA256 = sha256;
				}
			}
		}
		// A null or empty password is stored as given and leaves the digest unchanged.
		this.password = password;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public SecurityRoleRefCollection getRoles() {
		return roles;
	}

	public void setRoles(
			SecurityRoleRefCollection roles) {
		this.roles = roles;
	}

	public boolean hasDigest() {
		if( digestSHA256 != null && digestSHA256.length() > 0 ) {
			return true;
		}
		return false;
	}

	public boolean hasRoles() {
		if( roles != null && roles.size() > 0 ) {
			return true;
		}
		return false;
	}

	public boolean isEncrypted() {
		if( password != null
				&& password.length() > 0 ) {
			return Utils.isEncrypted1(password);
		}
		return false;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(
			boolean dirty) {
		this.dirty = dirty;
	}

	public String getDigestBCrypt() {
		return digestBCrypt;
	}

	public void setDigestBCrypt(
			String digestBCrypt) {
		this.digestBCrypt = digestBCrypt;
	}

	public String getDigestSHA256() {
		return digestSHA256;
	}

	public void setDigestSHA256(
			String digestSHA256) {
		this.digestSHA256 = digestSHA256;
	}

	public String getDigestMD5() {
		return digestMD5;
	}

	public void setDigestMD5(
			String digestMD5) {
		this.digestMD5 = digestMD5;
	}
}
