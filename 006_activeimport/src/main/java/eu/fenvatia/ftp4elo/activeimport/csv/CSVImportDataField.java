package eu.fenvatia.ftp4elo.activeimport.csv;

/**
 * One field of a CSV import record (CSVImportRecord); the record only keeps a list of them and no
 * code reads their members.
 */
public class CSVImportDataField
{

}
