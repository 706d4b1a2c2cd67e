/*
 * Keeps the metadata of a result set; nextRow hands out a new, empty map that keeps its keys in
 * insertion order.
 */
package eu.fenvatia.datagateway;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

public class ResultSetWrapper {
	private ResultSetMetaData rsmd;
	
	public ResultSetWrapper(ResultSet rs) throws SQLException {
		rsmd = rs.getMetaData();
	}
	
	public <T> Map<String, T> nextRow(Class<T> classOfT) {
		return MapBuilder.createInsertSortedMap(classOfT);
	}
}
