/*
 * Plain holder for one record's list of data fields, returned by reference from its getter and
 * replaced whole by its setter.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import java.util.ArrayList;

public class CSVImportRecord
{
	private ArrayList<CSVImportDataField> dataFields = new ArrayList<CSVImportDataField>();

	public ArrayList<CSVImportDataField> getDataFields() {
		return this.dataFields;
	}
	public void setDataFields(ArrayList<CSVImportDataField> dataFields) {
		this.dataFields = dataFields;
	}

}
