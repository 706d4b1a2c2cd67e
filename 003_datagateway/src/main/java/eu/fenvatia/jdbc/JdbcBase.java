package eu.fenvatia.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One plain JDBC connection (DriverManager), opened by the constructor and held until close().
 */
public class JdbcBase {
	private static final Logger logger = LoggerFactory.getLogger(JdbcBase.class);

	protected Connection m_connection = null;

	/**
	 * Loads the driver class (when given), connects to the URL and, when given, switches to the
	 * database (catalog) and runs the init script. The script is split into statements at a ';'
	 * that ends a line.
	 *
	 * @param driverClass JDBC driver class name, null or empty when the driver registers itself
	 * @param url JDBC URL
	 * @param database catalog to switch to, null or empty for the URL's default
	 * @param user user name, null or empty for none
	 * @param password password, null for none
	 * @param initSql SQL to run once after connecting, null or empty for none
	 */
	public JdbcBase(String driverClass, String url, String database, String user, String password, String initSql)
			throws ClassNotFoundException, SQLException {
		if (driverClass != null && driverClass.length() > 0) {
			Class.forName(driverClass);
		}

		Properties props = new Properties();
		if (user != null && user.length() > 0) {
			props.setProperty("user", user);
		}
		if (password != null) {
			props.setProperty("password", password);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Connecting to " + url + (user != null && user.length() > 0 ? " as " + user : ""));
		}
		m_connection = DriverManager.getConnection(url, props);

		try {
			if (database != null && database.length() > 0) {
				m_connection.setCatalog(database);
			}
			if (initSql != null && initSql.trim().length() > 0) {
				try (Statement stmt = m_connection.createStatement()) {
					for (String sql : initSql.split(";[ \\t]*(\\r?\\n|$)")) {
						if (sql.trim().length() > 0) {
							stmt.execute(sql);
						}
					}
				}
			}
		} catch (SQLException ex) {
			// The half-initialised connection would otherwise leak, since the caller gets no object.
			try {
				close();
			} catch (SQLException closeEx) {
				ex.addSuppressed(closeEx);
			}
			throw ex;
		}
	}

	public Connection getConnection() {
		return m_connection;
	}

	/**
	 * Sets the values as the parameters 1..n of a statement of this connection. PostgreSQL gives a string
	 * parameter its type, so there they go untyped and compare like a quoted literal.
	 */
	public void setStringParameters(PreparedStatement stmt, List<String> values) throws SQLException {
		boolean untyped = "PostgreSQL".equals(m_connection.getMetaData().getDatabaseProductName());
		for (int i = 0; i < values.size(); i++) {
			if (untyped) {
				stmt.setObject(i + 1, values.get(i), Types.OTHER);
			} else {
				stmt.setString(i + 1, values.get(i));
			}
		}
	}

	/**
	 * Closes the connection; calling it again does nothing.
	 */
	public void close() throws SQLException {
		if (m_connection != null) {
			Connection con = m_connection;
			m_connection = null;
			con.close();
		}
	}
}
