package eu.fenvatia.ftp4elo.activeimport.ssh;

import eu.fenvatia.ftp4elo.activeimport.ImportAction;

/**
 * Settings of an SSHDownloadAction, read from the action parameters servername, port (default 22),
 * username, password (the passphrase of the key when privatekeyfile is set), remotedirectory and
 * privatekeyfile.
 */
public class SSHDownloadConfig {

	/**
	 * 22 stays when the port parameter is missing or blank.
	 */
	private int port = 22;
	private String serverName = null;
	private String userName = null;
	private String password = null;
	private String remoteDirectory = null;
	private String privateKeyFile = null;

	public int getPort() {
		return port;
	}

	public String getServerName() {
		return serverName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getRemoteDirectory() {
		return remoteDirectory;
	}

	public String getPrivateKeyFile() {
		return privateKeyFile;
	}

	/**
	 * An empty privatekeyfile counts as no key file, the same as null.
	 */
	public boolean hasPrivateKeyFile() {
		return privateKeyFile != null && privateKeyFile.length() > 0;
	}

	/**
	 * Create an SSHDownloadConfig from ImportAction
	 */
	public static SSHDownloadConfig fromImportAction(ImportAction action) {
		SSHDownloadConfig ret = new SSHDownloadConfig();

		ret.serverName = action.getString("servername");
		ret.userName = action.getString("username");
		ret.password = action.getString("password");
		ret.remoteDirectory = action.getString("remotedirectory");
		ret.privateKeyFile = action.getString("privatekeyfile");

		String sp = action.getString("port");
		// Surrounding spaces are dropped. A value that is not a number makes parseInt throw
		// NumberFormatException, and no config is returned.
		if (sp != null && sp.trim().length() > 0)
			ret.port = Integer.parseInt(sp.trim());

		return ret;
	}
}
