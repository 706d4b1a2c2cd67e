/*
 * Holds one data row's values in column order; isEmpty is true when every value is null or an
 * empty string, or when there are none.
 */
package eu.fenvatia.ftp4elo.activeimport.excel;

import java.util.ArrayList;

public class ExcelRow {
	
	public int RowIndex;
	public ArrayList<Object> Values = new ArrayList<Object>();
	
	public boolean isEmpty() {
		boolean ret = true;
		for(int i = 0; i < Values.size(); i++) {
			Object obj = Values.get(i);
			if (obj != null) {
				if (!(obj instanceof String) || (((String)obj).length() != 0)) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}
}
