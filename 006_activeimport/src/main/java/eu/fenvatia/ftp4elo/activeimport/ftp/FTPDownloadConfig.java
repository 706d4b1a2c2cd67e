/*
 * Holds connection and transfer settings for an FTP or FTPS download. fromImportAction builds it
 * from an ImportAction's string parameters, and FTPClientHelper reads it when it connects and
 * lists the remote folder. Fields start at defaults: port 21, plain FTP, passive mode on, no
 * recursion and certificate checks on. Setters let callers change any value after parsing.
 */
package eu.fenvatia.ftp4elo.activeimport.ftp;

import eu.fenvatia.ftp4elo.activeimport.ImportAction;

public class FTPDownloadConfig {

	/**
	 * Stays 21 even when secure is enabled, unless a port parameter is given.
	 */
	private int port = 21;
	private String serverName = null;
	private String userName = null;
	private String password = null;
	private String remoteDirectory = null;
	private boolean recursive = false;
	private boolean secure = false;
	private boolean passiveMode = true;
	/**
	 * Read by FTPClientHelper only when secure is true.
	 */
	private boolean disableCertCheck = false;

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *        the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}

	/**
	 * @param serverName
	 *        the serverName to set
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *        the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *        the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Create an FTPDownloadConfig from ImportAction
	 */
	public static FTPDownloadConfig fromImportAction(ImportAction action) {
		FTPDownloadConfig ret = new FTPDownloadConfig();

		// A null or empty username makes FTPClientHelper log in as anonymous with an empty
		// password.
		ret.userName = action.getString("username");
		ret.password = action.getString("password");
		ret.serverName = action.getString("servername");
		// Defaults to ".", so the download starts in the server's current directory after login.
		ret.remoteDirectory = action.getString("remotedirectory", ".");
		String sp = action.getString("port");
		// A blank or missing port keeps 21. A non-numeric value such as "ftp" makes
		// Integer.parseInt throw NumberFormatException.
		if (sp != null && sp.trim().length() > 0) ret.setPort(Integer.parseInt(sp.trim()));

		String sr = action.getString("recursive");
		String sc = action.getString("secure");
		String pm = action.getString("passive");
		String cc = action.getString("disablecertcheck");

		// Only "1" or "true", in any case, switch a flag on; "yes" or any other text leaves the
		// default.
		if (sr != null && (sr.equalsIgnoreCase("1") || sr.equalsIgnoreCase("true")))
			ret.setRecursive(true);
		if (sc != null && (sc.equalsIgnoreCase("1") || sc.equalsIgnoreCase("true")))
			ret.setSecure(true);
		// Passive mode works the other way round: it stays on unless the value is "0" or "false".
		if (pm != null && (pm.equalsIgnoreCase("0") || pm.equalsIgnoreCase("false")))
			ret.setPassiveMode(false); // Default: true
		if (cc != null && (cc.equalsIgnoreCase("1") || cc.equalsIgnoreCase("true")))
			ret.setDisableCertCheck(true);

		return ret;
	}

	/**
	 * @return the remoteDirectory
	 */
	public String getRemoteDirectory() {
		return remoteDirectory;
	}

	/**
	 * @param remoteDirectory
	 *        the remoteDirectory to set
	 */
	public void setRemoteDirectory(String remoteDirectory) {
		this.remoteDirectory = remoteDirectory;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(boolean passiveMode) {
		this.passiveMode = passiveMode;
	}

	public boolean isDisableCertCheck() {
		return disableCertCheck;
	}

	public void setDisableCertCheck(boolean disableCertCheck) {
		this.disableCertCheck = disableCertCheck;
	}
}
