/*
 * Mutable holder for the options of a sheet-to-table conversion, read and written through plain
 * accessors that apply no checks.
 */
package eu.fenvatia.ftp4elo.activeimport.excel;

import java.io.File;
import java.util.HashMap;

/**
 * Represents the parameters for the convertToDataTable method
 */
public class ExcelConvertToDataTableParameters {

	private File inputFile;
	private boolean firstLineColumnNames;
	private String sheetName;	
	private HashMap<String, ExcelCellType> cellTypes;	
	private String locale;
	
	/**
	 * Starts with an empty type map, so getCellTypes returns a map rather than null unless
	 * setCellTypes replaces it.
	 */
	public ExcelConvertToDataTableParameters() {
		cellTypes = new HashMap<String, ExcelCellType>();
	}
	
	/**
	 * Gets the input file
	 * @return
	 */
	public File getInputFile() {
		return inputFile;
	}
	
	/**
	 * Sets the input file
	 * @param inputFile
	 */
	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	public boolean isFirstLineColumnNames() {
		return firstLineColumnNames;
	}

	public void setFirstLineColumnNames(boolean firstLineColumnNames) {
		this.firstLineColumnNames = firstLineColumnNames;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	/**
	 * Returns the held map itself, so changes a caller makes to it are seen by this object.
	 */
	public HashMap<String, ExcelCellType> getCellTypes() {
		return cellTypes;
	}

	public void setCellTypes(HashMap<String, ExcelCellType> cellTypes) {
		this.cellTypes = cellTypes;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}	
}
