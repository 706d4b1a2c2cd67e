/*
 * Holds the settings for one database connection: URL, database name, credentials, driver class,
 * identifier quoting, pool limits and owning workspace. Only some of them are read from or written
 * to an XML properties file. load matches keys case-insensitively, accepts aliases and decrypts
 * the password when Utils reports it encrypted. save writes back into the Properties object that
 * load kept, so keys it does not handle are preserved, and it encrypts the password. getJdbcUrl
 * adds the database name when it is read, so the stored URL never contains it.
 */
package eu.fenvatia.datagateway;

import de.elo.security.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

/**
 * The Config class
 */
public class Config {

	private String className = null;
	private String driverName = null;
	private String name = null;
	/**
	 * Set to a random UUID by the constructor; load and save never touch it, so a reloaded config
	 * gets a new id.
	 */
	private String id;
	private String jdbcUrl = null;
	private String userName = null;
	private String password = null;
	/**
	 * Set only by load, recording whether the file held an encrypted password; save encrypts
	 * either way.
	 */
	private boolean encrypted = false;
	/**
	 * The Properties that load read, reused by save so that unrecognised keys survive; null for a
	 * config built with the constructor.
	 */
	private transient Properties properties = null;
	private String database = null;
	/**
	 * Quote strings and pool limits live only in memory; load and save ignore them, and a null
	 * limit means none was set.
	 */
	private String quotePrefix = "[";
	private String quoteSuffix = "]";
	private boolean addQuotes = false;
	private Integer maxActive = null;
	private Integer maxIdle = null;
	private Integer maxWait = null;
	private transient Workspace parentWorkspace;

	public Config() {
		this.id = UUID.randomUUID().toString();
	}

	/**
	 * @return the jdbcUrl
	 */
	public String getJdbcUrl() {
		String ret = this.jdbcUrl;
		if( ret != null ) {
			if( ret.length() > 0 ) {
				if( this.database != null && this.database.length() > 0 ) {
					ret += ";databaseName=" + this.database;
				}
			}
		}
		return ret;
	}

	/**
	 * @param jdbcUrl
	 *            the jdbcUrl to set
	 */
	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            the userName to set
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
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public static Config load(File xmlFile) throws FileNotFoundException, IOException, Exception {
		Properties prop = new Properties();
		FileInputStream fis = new FileInputStream(xmlFile);
		prop.loadFromXML(fis);
		fis.close();
		Config ret = new Config();
		String keyName;
		String keyVal;
		ArrayList<?> al;
		al = Collections.list(prop.keys());
		for (int i = 0; i < al.size(); i++) {
			// The cast relies on loadFromXML storing only String keys.
			keyName = (String) al.get(i);
			keyVal = prop.getProperty(keyName);
			if (keyName.compareToIgnoreCase("jdbcurl") == 0) {
				// Assigned directly, so the database suffix is not added here; getJdbcUrl adds it.
				ret.jdbcUrl = keyVal;
			} else if (keyName.compareToIgnoreCase("database") == 0) {
				ret.setDatabase(keyVal);
			} else if (keyName.compareToIgnoreCase("username") == 0 || keyName.compareToIgnoreCase("dbuser") == 0) {
				ret.userName = keyVal;
			} else if (keyName.compareToIgnoreCase("password") == 0 || keyName.compareToIgnoreCase("dbpwd") == 0) {
				ret.password = keyVal;
			} else if (keyName.compareToIgnoreCase("classname") == 0 || keyName.compareToIgnoreCase("dbdriver") == 0
					|| keyName.compareToIgnoreCase("drivername") == 0) {
				ret.setClassName(keyVal);
			} else if (keyName.compareToIgnoreCase("addquotes") == 0) {
				// Only "1" or "true", in any case, give true; any other value, such as "yes",
				// gives false.
				ret.setAddQuotes(keyVal.equalsIgnoreCase("1") || keyVal.equalsIgnoreCase("true"));
			}
		}
		// Decryption runs after the loop because the password may have come from either the
		// "password" or the "dbpwd" key.
		if (Utils.isEncrypted1(ret.password)) {
			ret.password = Utils.decryptPassword1(ret.password);
			ret.encrypted = true;
		} else {
			ret.encrypted = false;
		}
		// Kept so that a later save rewrites the same set of keys.
		ret.properties = prop;
		return ret;
	}

	public void save(File xmlFile) throws FileNotFoundException, IOException, Exception {
		// When load was used, this changes the loaded Properties in place rather than a copy.
		Properties props = this.properties;
		if (props == null) {
			props = new Properties();
		}
		// Empty or null fields are skipped, so a reused Properties keeps whatever value it already
		// held for that key.
		if (!Tools.isEmptyString(this.jdbcUrl)) {
			props.setProperty("jdbcurl", this.jdbcUrl);
		}
		if (!Tools.isEmptyString(this.database)) {
			props.setProperty("database", this.database);
		}
		if (!Tools.isEmptyString(this.userName)) {
			props.setProperty("username", this.userName);
		}
		if (!Tools.isEmptyString(this.password)) {
			// Always stored encrypted, whatever the encrypted flag says, and load decrypts it
			// again.
			props.setProperty("password", Utils.encryptPassword1(this.password));
		}
		if (!Tools.isEmptyString(this.className)) {
			props.setProperty("classname", this.className);
		}
		// Always written as "1" or "0", both of which load reads back correctly.
		props.setProperty("addquotes", this.addQuotes ? "1" : "0");
		FileOutputStream fos = new FileOutputStream(xmlFile);
		props.storeToXML(fos, "");
		fos.close();
	}

	/**
	 * @return the className for JDBC connection to database
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className
	 *            the className for JDBC connection to database to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Meaningful only after load; a config built with the constructor reports false.
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * @return the database
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * @param database
	 *            the database to set
	 */
	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * @return the quotePrefix
	 */
	public String getQuotePrefix() {
		return quotePrefix;
	}

	/**
	 * @param quoteStr
	 *            the quotePrefix to set
	 */
	public void setQuotePrefix(String quoteStr) {
		this.quotePrefix = quoteStr;
	}

	/**
	 * @return the quoteSuffix
	 */
	public String getQuoteSuffix() {
		return quoteSuffix;
	}

	/**
	 * @param quoteSuffix
	 *            the quoteSuffix to set
	 */
	public void setQuoteSuffix(String quoteSuffix) {
		this.quoteSuffix = quoteSuffix;
	}

	/**
	 * @return the addQuotes
	 */
	public boolean isAddQuotes() {
		return addQuotes;
	}

	/**
	 * @param addQuotes
	 *            the addQuotes to set
	 */
	public void setAddQuotes(boolean addQuotes) {
		this.addQuotes = addQuotes;
	}

	/**
	 * @return the parentWorkspace
	 */
	public Workspace getParentWorkspace() {
		return parentWorkspace;
	}

	/**
	 * @param parentWorkspace
	 *            the parentWorkspace to set
	 */
	public void setParentWorkspace(Workspace parentWorkspace) {
		this.parentWorkspace = parentWorkspace;
	}

	/**
	 * @return the driverName
	 */
	public String getDriverName() {
		return driverName;
	}

	/**
	 * @param driverName
	 *            the driverName to set
	 */
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	public Integer getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(Integer maxActive) {
		this.maxActive = maxActive;
	}

	public Integer getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(Integer maxIdle) {
		this.maxIdle = maxIdle;
	}

	public Integer getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(Integer maxWait) {
		this.maxWait = maxWait;
	}

}
