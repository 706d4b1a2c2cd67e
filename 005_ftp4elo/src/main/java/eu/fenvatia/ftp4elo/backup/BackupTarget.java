package eu.fenvatia.ftp4elo.backup;

/**
 * A backup destination from the backuptargets element of server.xml: a host reached by rsync
 * over ssh (serverurl "host" or "user@host"), with the user and the private key to log in with.
 */
public class BackupTarget
{
	private String id;
	private String alias;
	/**
	 * Enabled by default, so a target without an enabled flag is used for backups.
	 */
	private boolean enabled = true;
	private String serverURL;
	private String userName;
	private String password;
	private String privateKeyPassphrase;
	/**
	 * Raw key bytes. A scheduled backup writes them unchanged to a temporary key file for rsync;
	 * empty or null means no key file.
	 */
	private byte[] privateKey;
	private byte[] publicKey;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPrivateKeyPassphrase(String privateKeyPassphrase) {
		this.privateKeyPassphrase = privateKeyPassphrase;
	}

	public byte[] getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
}
