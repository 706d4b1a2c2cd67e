/*
 * Pairs a JDBC result set with the statement that produced it, so both can be closed together, for
 * instance in try-with-resources. getValue reads one column through a getter chosen from its SQL
 * type.
 */
package eu.fenvatia.datagateway;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultAndStatement implements AutoCloseable {
	private ResultSet resultSet = null;
	private Statement statement = null;
	
	public ResultAndStatement(ResultSet resultSet, Statement statement) {
		this.resultSet = resultSet;
		this.statement = statement;
	}
	
	/**
	 * Closes the result set before its statement. An exception from either close is ignored so the
	 * other still runs, and each field is cleared so a second close does nothing.
	 */
	public void close() {
		if (getResultSet() != null) {
			try {
				getResultSet().close();
			} catch (Exception ex) {
				ex.hashCode();
			}
			setResultSet(null);
		}
		
		if (getStatement() != null) {
			try {
				getStatement().close();
			} catch (Exception ex) {
				ex.hashCode();
			}
			setStatement(null);
		}
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public Statement getStatement() {
		return statement;
	}

	public void setStatement(Statement statement) {
		this.statement = statement;
	}
	
	/**
	 * Column i is 1-based as in JDBC. TINYINT and SMALLINT come back as Integer, BIGINT as Long,
	 * and types without a branch go through getObject. Example: an INTEGER column holding NULL
	 * yields 0 from getInt, wasNull is then true, and null is returned.
	 */
	public static Object getValue(ResultSet rs, int i) throws SQLException {
		Object val;

		ResultSetMetaData rsmd = rs.getMetaData();

		if (rsmd.getColumnType(i) == java.sql.Types.ARRAY) {
			val = rs.getArray(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.BIGINT) {
			val = rs.getLong(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.BOOLEAN) {
			val = rs.getBoolean(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.BLOB) {
			val = rs.getBlob(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.DOUBLE) {
			val = rs.getDouble(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.FLOAT) {
			val = rs.getFloat(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.INTEGER) {
			val = rs.getInt(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.NVARCHAR) {
			val = rs.getNString(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.VARCHAR) {
			val = rs.getString(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.TINYINT) {
			val = rs.getInt(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.SMALLINT) {
			val = rs.getInt(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.DATE) {
			val = rs.getDate(i);
		} else if (rsmd.getColumnType(i) == java.sql.Types.TIMESTAMP) {
			val = rs.getTimestamp(i);
		} else {
			val = rs.getObject(i);
		}

		// getInt/getLong give 0 for NULL
		return rs.wasNull() ? null : val;
	}
}
