/*
 * Tables keyed by name ignoring case.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.TreeMap;

public class XMLMetaTableCollection extends TreeMap<String, XMLMetaTable> {
	
	private static final long serialVersionUID = 3073151731023402215L;	

	public XMLMetaTableCollection() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
	
	/**
	 * Replaces any table already stored under the same name ignoring case, and the new table keeps
	 * the spelling given.
	 */
	public XMLMetaTable newTable(String tableName) {
		XMLMetaTable ret = new XMLMetaTable();
		ret.setName(tableName);
		this.put(tableName, ret);
		return ret;
	}
	
	public XMLMetaTable getTable(String tableName) {
		XMLMetaTable ret = null;
		if (this.containsKey(tableName)) {
			ret = this.get(tableName);
		}
		return ret;
	}

	/**
	 * Creates only if absent, so calls with "Items" and then "ITEMS" share one table.
	 */
	public XMLMetaTable newOrExisting(String tableName) {
		XMLMetaTable ret = getTable(tableName);
        if (ret == null) {
        	ret = newTable(tableName);
        }
        return ret;
	}

}
