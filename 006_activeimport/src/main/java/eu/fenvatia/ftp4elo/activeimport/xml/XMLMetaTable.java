/*
 * A named table of rows, plus a list of column names that collectFields rebuilds from the rows.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.Map;

public class XMLMetaTable {
	private ArrayList<String> fieldNames;
	private String name;
	private XMLMetaTableRowCollection rows;
	
	public XMLMetaTable() {
		fieldNames = new ArrayList<String>();
		name = null;
		rows = new XMLMetaTableRowCollection();
	}
	
	public ArrayList<String> fieldNames() {
		return fieldNames;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public XMLMetaTableRowCollection rows() {
		return rows;
	}

	/**
	 * Rebuilds the names as the union of all row keys in first-seen order and returns the count,
	 * which is 0 with no rows. Rows {b,a} and {c,a} iterate as a,b then a,c, giving [a,b,c] and 3.
	 * contains is case-sensitive, so "Name" and "NAME" in different rows become two columns.
	 */
	public int collectFields() {
		fieldNames.clear();
		if (rows.size() > 0) {
			for (XMLMetaTableRow row: rows) {
				for(Map.Entry<String, String> entry : row.keys().entrySet()) {
					if (!fieldNames.contains(entry.getKey())) {
						fieldNames.add(entry.getKey());
					}
				}
			}
		}
		return fieldNames.size();
	}
}
