/*
 * A list of CSV import settings, adding nothing to ArrayList.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import java.util.ArrayList;

public class CSVImportSettingsCollection extends ArrayList<CSVImportSettings>
	{
	
	}
