package eu.fenvatia.elo.easyapi;

import eu.fenvatia.jdbc.JdbcBase;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One open JDBC connection to a configured data source.
 */
public class ELOJdbcBase extends JdbcBase {

	private static final Logger logger = LoggerFactory.getLogger(ELOJdbcBase.class);

	private final ELOJdbcConfig config;

	/**
	 * Loads the driver class when one is named, connects and selects the configured database.
	 */
	public ELOJdbcBase(ELOJdbcConfig config) throws Exception {
		// The settings are read once here; later changes to the config object do not affect this
		// connection.
		super(config.getDriverName(), config.getUrl(), config.getDatabase(), config.getUserName(), config.getPassword(), null);
		this.config = config;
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

		// The statement is closed even when execute throws, while the connection stays open for
		// further calls.
		try (Statement stmt = m_connection.createStatement()) {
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
		// idx > 0 keeps a leading dot from giving an empty schema; only the last dot splits, so
		// "a.b.c" gives schema "a.b" and table "c".
		if (idx > 0) {
			schema = tableName.substring(0, idx);
			table = tableName.substring(idx + 1);
		}

		DatabaseMetaData md = m_connection.getMetaData();
		String catalog = m_connection.getCatalog();
		for (String name : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
			// Without a schema a single null pattern is tried, which leaves the schema
			// unrestricted; with one, up to nine lookups run.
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
	@Override
	public void close() {
		try {
			super.close();
		} catch (SQLException ex) {
			if (logger.isWarnEnabled())
				logger.warn("Error closing JDBC connection: " + ex.getMessage());
		}
	}
}
