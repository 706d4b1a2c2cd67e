/*
 * A list of import records that adds no behavior to ArrayList.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import java.util.ArrayList;

public class CSVImportRecordCollection extends ArrayList<CSVImportRecord>
{

}
