package eu.fenvatia.ftp4elo.activeimport.excel;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Represents a cell
 *
 */
public class ExcelCell {

	private String caption;
	private ExcelCellType type;
	/**
	 * When set, a value that cannot be converted to the column type fails the import instead of
	 * turning the column into String.
	 */
	private boolean typeFixed;
	private boolean needsFormat;
	
	public ExcelCellType getType() {
		return type;
	}

	public void setType(ExcelCellType type) {
		this.type = type;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}	
	
	public boolean isTypeFixed() {
		return typeFixed;
	}

	public void setTypeFixed(boolean typeFixed) {
		this.typeFixed = typeFixed;
	}

	/**
	 * Returns the column class
	 * @return
	 */
	public Class<?> getColumnClass() {
		Class<?> ret = String.class;
		if (type == ExcelCellType.Boolean) {
			ret = Boolean.class;
		}
		else if (type == ExcelCellType.Date) {
			ret = Date.class; 
		}
		else if (type == ExcelCellType.Numeric) {
			ret = BigDecimal.class;
		}
		return ret;
	}

	/**
	 * Gets the needsFormat flag. This indicates wherther the column value need formatting to be a string column
	 * @return
	 */
	public boolean isNeedsFormat() {
		return needsFormat;
	}

	/**
	 * Sets the needsFormat flag. This indicates wherther the column value need formatting to be a string column
	 * @param needsFormat
	 */
	public void setNeedsFormat(boolean needsFormat) {
		this.needsFormat = needsFormat;
	}

}
