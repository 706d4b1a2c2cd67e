package eu.fenvatia.elo.easyapi;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One open JDBC connection to a configured data source.
 */
public class ELOJdbcBase {

	private static final Logger logger = LoggerFactory.getLogger(ELOJdbcBase.class);

	private final ELOJdbcConfig config;
	private Connection connection;

	/**
	 * Loads the driver class when one is named, connects and selects the configured database.
	 */
	public ELOJdbcBase(ELOJdbcConfig config) throws Exception {
		this.config = config;

		if (config.getUrl() == null || config.getUrl().isEmpty())
			throw new SQLException("No JDBC URL configured");

		if (config.getDriverName() != null && !config.getDriverName().isEmpty())
			Class.forName(config.getDriverName());

		Properties props = new Properties();
		if (config.getUserName() != null && !config.getUserName().isEmpty())
			props.setProperty("user", config.getUserName());
		if (config.getPassword() != null)
			props.setProperty("password", config.getPassword());

		if (logger.isDebugEnabled())
			logger.debug("Connecting to " + config.getUrl());

		connection = DriverManager.getConnection(config.getUrl(), props);
		try {
			if (config.getDatabase() != null && !config.getDatabase().isEmpty())
				connection.setCatalog(config.getDatabase());
		} catch (SQLException ex) {
			close();
			throw ex;
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public ELOJdbcConfig getConfig() {
		return config;
	}

	/**
	 * Runs one statement (or a script the driver accepts as one) and discards any result.
	 */
	public void execute(String sql) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("Executing SQL: " + sql);

		try (Statement stmt = connection.createStatement()) {
			stmt.execute(sql);
		}
	}

	/**
	 * Looks the table up in the database metadata, as given, in upper case and in lower case,
	 * because databases store unquoted names differently. "schema.table" restricts the schema.
	 */
	public boolean tableExists(String tableName) throws SQLException {
		String schema = null;
		String table = tableName;
		int idx = tableName.lastIndexOf('.');
		if (idx > 0) {
			schema = tableName.substring(0, idx);
			table = tableName.substring(idx + 1);
		}

		DatabaseMetaData md = connection.getMetaData();
		String catalog = connection.getCatalog();
		for (String name : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
			for (String s : schema == null ? new String[] { null } : new String[] { schema, schema.toUpperCase(), schema.toLowerCase() }) {
				try (ResultSet rs = md.getTables(catalog, s, name, new String[] { "TABLE" })) {
					if (rs.next())
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Closes the connection; errors are only logged. Calling it twice does nothing.
	 */
	public void close() {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (SQLException ex) {
			if (logger.isWarnEnabled())
				logger.warn("Error closing JDBC connection: " + ex.getMessage());
		}
		connection = null;
	}
}
