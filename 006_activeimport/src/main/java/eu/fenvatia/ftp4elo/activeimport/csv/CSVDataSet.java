/*
 * Holds the name of the column that identifies rows in a data set; the constructor stores it
 * through setRowIdColumn.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import java.io.File;
import java.util.HashMap;

public class CSVDataSet
{
	private HashMap<String,CSVTableModel> m; 
	private String rowIdColumn;
	
	public CSVDataSet(File[] inputFiles,String rowIdColumn)
	{
		setRowIdColumn(rowIdColumn);
	}

	public String getRowIdColumn()
	{
		return rowIdColumn;
	}

	public void setRowIdColumn(String rowIdColumn)
	{
		this.rowIdColumn = rowIdColumn;
	}
}
