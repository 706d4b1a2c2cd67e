/*
 * Column value kinds; Undefined marks a header column whose type is not yet known.
 */
package eu.fenvatia.ftp4elo.activeimport.excel;

public enum ExcelCellType {
	String,
	Numeric,
	Boolean,
	Undefined,
	Date;	
}
