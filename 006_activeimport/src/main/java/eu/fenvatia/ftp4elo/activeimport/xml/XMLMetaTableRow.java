/*
 * A row keeps each value twice, as a string and as the original object, both keyed by column name
 * ignoring case.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.Map;
import java.util.TreeMap;

public class XMLMetaTableRow {
	private TreeMap<String, String> keys;
	private TreeMap<String, Object> keysNative;
	
	public XMLMetaTableRow() {
		keys = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		keysNative = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	}
	
	/**
	 * Scans the keys comparing ignoring case, the same result keys.get would give, and returns
	 * null both for a missing column and for a stored null.
	 */
	public String getValue(String columnName) {
		String ret = null;
		for(Map.Entry<String, String> entry : keys.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(columnName)) {
				ret = entry.getValue();
				break;
			}
		}
		return ret;
	}

	public TreeMap<String, String> keys() {
		return keys;
	}
	
	/**
	 * A null value is stored under a present key, so the column still counts in collectFields.
	 */
	public void setValue(String keyName, Object val) {
		if (val != null) {
			keys.put(keyName, val.toString());
			keysNative.put(keyName, val);
		} else {
			keys.put(keyName, null);
			keysNative.put(keyName, null);
		}
	}
	
}
