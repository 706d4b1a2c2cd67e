/*
 * Holds the settings of the HTTP server as a mutable bean that setters fill and getters read back,
 * with no checks and no derived values. Each accessor reads or writes exactly one field. The ports
 * and the connector and mode flags are boxed, so they stay null until set and a reader can tell a
 * missing setting from an explicit zero or false. The enabled flag is a primitive and starts as
 * false.
 */
package eu.fenvatia.ftp4elo.http;

/**
 * Settings of the daemon's HTTP server, read from the httpserver element of server.xml. A null
 * port or connector flag means "not configured"; the server picks its defaults then.
 */
public class HttpServerSettings
{
	/**
	 * A primitive, so a settings object that nobody sets leaves the server off and never holds
	 * null here.
	 */
	private boolean enabled = false;
	/**
	 * The ports are boxed Integer values. Unboxing a null into an int throws NullPointerException,
	 * so a caller must test for null before using one as a number.
	 */
	private Integer port;
	private Integer sslPort;
	private Integer proxyPort;
	private String proxyName;
	private String userName;
	private String password;
	private String serverRoot;
	private String keyStoreFile;
	private String keyStorePassword;
	private String trustStoreFile;
	private String trustStorePassword;
	/**
	 * This is the only field that starts non-null. setEngine can still replace it, and it accepts
	 * null as well.
	 */
	private HttpServerEngine engine = HttpServerEngine.Tomcat10;
	/**
	 * The flags have three states: null, TRUE or FALSE. Writing a flag directly into an if or a
	 * boolean unboxes it, which throws NullPointerException while the flag is unset, so compare
	 * with Boolean.TRUE or check for null first.
	 */
	private Boolean httpConnectorEnabled;
	private Boolean sslConnectorEnabled;
	private Boolean proxyPortEnabled;
	private Boolean developmentMode;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public Integer getSslPort() {
		return sslPort;
	}

	public void setSslPort(Integer sslPort) {
		this.sslPort = sslPort;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyName() {
		return proxyName;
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

	public String getServerRoot() {
		return serverRoot;
	}

	public void setServerRoot(String serverRoot) {
		this.serverRoot = serverRoot;
	}

	public String getKeyStoreFile() {
		return keyStoreFile;
	}

	public void setKeyStoreFile(String keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setTrustStoreFile(String trustStoreFile) {
		this.trustStoreFile = trustStoreFile;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public void setEngine(HttpServerEngine engine) {
		this.engine = engine;
	}

	public Boolean getHttpConnectorEnabled() {
		return httpConnectorEnabled;
	}

	public void setHttpConnectorEnabled(Boolean httpConnectorEnabled) {
		this.httpConnectorEnabled = httpConnectorEnabled;
	}

	public Boolean getSslConnectorEnabled() {
		return sslConnectorEnabled;
	}

	public void setSslConnectorEnabled(Boolean sslConnectorEnabled) {
		this.sslConnectorEnabled = sslConnectorEnabled;
	}

	public Boolean getProxyPortEnabled() {
		return proxyPortEnabled;
	}

	public void setProxyPortEnabled(Boolean proxyPortEnabled) {
		this.proxyPortEnabled = proxyPortEnabled;
	}

	public Boolean getDevelopmentMode() {
		return developmentMode;
	}

	public void setDevelopmentMode(Boolean developmentMode) {
		this.developmentMode = developmentMode;
	}
}
