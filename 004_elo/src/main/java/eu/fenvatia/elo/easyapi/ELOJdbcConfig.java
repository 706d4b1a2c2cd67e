package eu.fenvatia.elo.easyapi;

/**
 * Settings of one JDBC data source.
 */
public class ELOJdbcConfig {

	/** JDBC driver class; null or empty leaves the driver lookup to the DriverManager. */
	private String driverName = null;
	/**
	 * Passed to JdbcBase as given; null when never set.
	 */
	private String url = null;
	private String userName = null;
	/**
	 * Kept in memory as plain text for as long as this object lives.
	 */
	private String password = null;
	/** Database (catalog) selected after connecting; null or empty keeps the one of the URL. */
	private String database = null;

	/**
	 * All settings start null; ELOJdbcBase reads them once, when it is constructed.
	 */
	public ELOJdbcConfig() {
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}
}
