/*
 * Serves CSV rows to Swing tables: column names and rows live in two lists, getColumnCount and
 * getRowCount report their sizes, and getValueAt reads a cell by index. filter uses getColumnIndex
 * to find a named column and selects the rows whose cell in it equals a given value.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class CSVTableModel extends AbstractTableModel
	{

	private ArrayList<String> columnNames = new ArrayList<>();
	private ArrayList<String[]> rowData = new ArrayList<>();

	@Override
	public int getColumnCount()
		{
		return getColumnNames().size();
		}

	@Override
	public int getRowCount()
		{
		return getRowData().size();
		}
	
	
	
	/**
	 * Compares names case-insensitively and returns the first match, or -1 when no column has that
	 * name.
	 */
	public int getColumnIndex(String columnName)
		{
		int ret=-1;
		for(int i=0;i<columnNames.size();i++)
			{
			String cn=columnNames.get(i);
			if(cn.equalsIgnoreCase(columnName)==true)
				{
				ret=i;
				break;
				}
			}
		return ret;
		}

	@Override
	public String getColumnName(int col)
		{
		return getColumnNames().get(col);
		}

	@Override
	public Object getValueAt(int row, int col)
		{
		String[] r=getRowData().get(row);
		// Rows may be shorter than the header; a missing trailing cell reads as null instead of
		// throwing.
		return col<r.length?r[col]:null;
		}

	public ArrayList<String> getColumnNames()
		{
		return columnNames;
		}

	public void setColumnNames(ArrayList<String> columnNames)
		{
		this.columnNames = columnNames;
		}

	public ArrayList<String[]> getRowData()
		{
		return rowData;
		}

	public void setRowData(ArrayList<String[]> rowData)
		{
		this.rowData = rowData;
		}
	
	public String[][] filter(String columnName,String columnValue)
		{
		// Defaults to case-sensitive comparison.
		return filter(columnName, columnValue,true);
		}
	
	public String[][] filter(String columnName,String columnValue,boolean caseSensitive)
		{
		ArrayList<String[]> data=new ArrayList<>();
		int col=getColumnIndex(columnName);
		for(String row[] : rowData)
			{	
			// an unknown column matches no rows
			if(col>=0&&row.length>col)
				{
				if(caseSensitive==true&&row[col].equals(columnValue)==true)
					{
					data.add(row);
					}
				else if(caseSensitive==false&&row[col].equalsIgnoreCase(columnValue)==true)
					{
					data.add(row);
					}
				}
			
			}
		// The result holds the model's own row arrays, so changing a cell in it changes the model
		// too.
		return data.toArray(new String[0][0]);
		}
	
	}
