/*
 * Plain holder for mail download settings filled through setters; every field starts as null until
 * set.
 */
package eu.fenvatia.ftp4elo.activeimport.mail;

/**
 * Settings of a MailDownloadAction (see the parameter names there). The port is null when none is
 * given, so that the provider's default port is used.
 */
public class MailDownloadConfig {

	private String hostName = null;
	private String userName = null;
	private String password = null;
	private String provider = null;
	private String folderName = null;
	private String moveToFolderName = null;
	private String address = null;
	/**
	 * Integer rather than int so that null can mean no port was given.
	 */
	private Integer port = null;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getMoveToFolderName() {
		return moveToFolderName;
	}

	public void setMoveToFolderName(String moveToFolderName) {
		this.moveToFolderName = moveToFolderName;
	}

	/**
	 * Stores the address as given; the value is held only in this field.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	public Integer getPort() {
		return port;
	}

	/**
	 * Takes a primitive int, so once a port is set it cannot be reset to null through this setter.
	 */
	public void setPort(int port) {
		this.port = port;
	}
}
