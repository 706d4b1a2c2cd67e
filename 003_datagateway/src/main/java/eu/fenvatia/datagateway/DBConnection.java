/*
 * Wraps one lazily opened JDBC connection built from a Config and runs prepared queries on it.
 * executeQuery opens the connection on first use through initConnection. It builds the SQL and its
 * bind values from the Query and returns the result set together with its statement. When a query
 * fails, pollConnection probes the connection; if the probe also fails, the connection is dropped
 * and the query is retried once on a new one. close and destroy release the connection, and a
 * later call reopens it.
 */
package eu.fenvatia.datagateway;

import eu.fenvatia.jdbc.JdbcBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBConnection implements AutoCloseable {

	/**
	 * Null until initConnection runs, and null again after destroy; initConnection checks this
	 * null to skip opening a second connection.
	 */
	private JdbcBase connection = null;

	private Config config = null;

	public DBConnection(Config cfg) {
		this.config = cfg;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() throws SQLException {
		this.destroy();
	}

	public void destroy() throws SQLException {
		if (this.connection != null) {
			this.connection.close();
			this.connection = null;
		}
	}

	/**
	 * The returned pair holds an open statement so that its result set can still be read, and the
	 * caller has to close it.
	 */
	public ResultAndStatement executeQuery(Query query, HashMap<String, String[]> hmParameters, Config config)
			throws Exception {
		this.initConnection();
		ResultSet rs = null;
		List<String> bindValues = new ArrayList<String>();
		String sql = query.buildSql(hmParameters, config, bindValues);
		boolean doRetry = false;
		int retryCount = 0;
		PreparedStatement pstmt = null;
		do {
			doRetry = false;
			try {
				pstmt = this.connection.getConnection().prepareStatement(sql);
				this.connection.setStringParameters(pstmt, bindValues);
				rs = pstmt.executeQuery();
			} catch (SQLException ex) {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e1) {
						e1.hashCode();
					}
				}
				// on a dead connection reconnect once and retry
				if (retryCount == 0) {
					if (!this.pollConnection()) {
						retryCount++;
						doRetry = true;
						try {
							this.destroy();
						} catch (Exception e1) {
							e1.hashCode();
						}
						this.initConnection();
					}
				}
				if (!doRetry) {
					throw new Exception("Error executing query " + query.getName() + ": " + ex.getMessage(), ex);
				}
			}
		} while (doRetry);
		return new ResultAndStatement(rs, pstmt);
	}

	public void initConnection() throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			SQLException {
		if (this.connection != null)
			return;

		String className = this.config.getClassName();
		// The class name falls back to the driver name, so either config value is enough; the URL
		// must be set in every case.
		if (className == null || className.length() == 0) {
			className = this.config.getDriverName();
			if (className == null || className.length() == 0) {
				throw new SQLException("Class name for JDBC is empty");
			}
		}

		if (this.config.getJdbcUrl() == null || this.config.getJdbcUrl().length() == 0) {
			throw new SQLException("URL for JDBC is empty");
		}

		this.connection = new JdbcBase(className, this.config.getJdbcUrl(), "", this.config.getUserName(),
				this.config.getPassword(), null);
	}

	public boolean pollConnection() {
		boolean ret = false;
		String sql = "SELECT 1";
		PreparedStatement pstmt = null;
		try {
			pstmt = this.connection.getConnection().prepareStatement(sql);
			pstmt.execute();
			ret = true;
		} catch (SQLException ex) {
			ex.hashCode();
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ex1) {
					ex1.hashCode();
				}
			}
		}
		return ret;
	}
}
