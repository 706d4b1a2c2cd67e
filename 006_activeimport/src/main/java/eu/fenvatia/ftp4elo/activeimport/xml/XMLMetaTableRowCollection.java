/*
 * List of rows; newRow appends an empty row and returns it so the caller fills it in place.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

public class XMLMetaTableRowCollection extends ArrayList<XMLMetaTableRow> {

	private static final long serialVersionUID = 1L;
	
	public XMLMetaTableRowCollection()
	{
	}
	
	public XMLMetaTableRow newRow() {
		XMLMetaTableRow ret = new XMLMetaTableRow();
		this.add(ret);
		return ret;
	}
}
