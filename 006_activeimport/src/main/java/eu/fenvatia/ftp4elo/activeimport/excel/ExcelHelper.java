/*
 * Reads an .xlsx workbook through XSSF or an .xls workbook through HSSF, chosen by file name, and
 * turns one sheet into delimited text in a file or into an in-memory DataTable. Both paths take
 * the named sheet, or else the first, and walk each row's cells from index 0 up to its last cell
 * number. Both format numbers with a shared ExcelValueHelper built from locale strings. The table
 * path also infers one type per column and converts or widens values that do not fit.
 */
package eu.fenvatia.ftp4elo.activeimport.excel;

import com.github.martincooper.datatable.DataTable;
import com.github.martincooper.datatable.DataTableBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {
	
	/**
	 * Built once per instance; it formats numbers in both conversions and converts values between
	 * column types in the table path.
	 */
	private ExcelValueHelper valueHelper;
	
	public ExcelHelper() {
		// The cast selects the single-locale constructor; an uncast null would be ambiguous
		// between the String and String[] constructors.
		this((String)null);
	}
	
	public ExcelHelper(String locString) {
		valueHelper = new ExcelValueHelper(new String[] {locString});
	}
	
	public ExcelHelper(String[] locales) {
		valueHelper = new ExcelValueHelper(locales);
	}

	public void convertToCSV(File inputFile, File outputFile) throws IOException {
		
		convertToCSV(inputFile, outputFile, ";", null);
	}
	
	public void convertToCSV(File inputFile, File outputFile, String delimiter, String sheetName) throws IOException {
		
		Workbook workbook = null;
		try(FileInputStream fis = new FileInputStream(inputFile)) {

			StringBuffer data = new StringBuffer();

			// The format is chosen by extension alone, ignoring case; any other name fails before
			// the workbook is read.
			if (inputFile.getName().toLowerCase().endsWith(".xlsx")) {
				workbook = new XSSFWorkbook(fis);
			}
			else if (inputFile.getName().toLowerCase().endsWith(".xls")) {
				workbook = new HSSFWorkbook(fis);
			}
			else {
				throw new IOException("File format not supported for conversion!");
			}

			Sheet sheet = null;
			// A null or empty name selects the first sheet; an unknown name leaves sheet null and
			// triggers the IOException below.
			if ((sheetName != null) && (sheetName.length() > 0)) {
				sheet = workbook.getSheet(sheetName);
			}
			else {
				sheet = workbook.getSheetAt(0);
			}
			
			if (sheet == null) {
				throw new IOException("Cannot find sheet: " + sheetName);
			}
			
			Iterator<Row> rowIterator = sheet.iterator();
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				// getLastCellNum is one past the last cell index and -1 for a row without cells,
				// so such a row yields only a line break.
				int lastCellNum = row.getLastCellNum();
				int cellIndex = 0;

				while (cellIndex < lastCellNum) {

					Cell cell = row.getCell(cellIndex++, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					// Tested after the post-increment, so with lastCellNum 3 the delimiter follows
					// cells 0 and 1 but not cell 2.
					boolean hasNext = cellIndex < lastCellNum;
					switch(cell.getCellTypeEnum()) {
						case NUMERIC: {
							// MathContext(0) applies no rounding, so the full value of the double
							// reaches the formatter.
							BigDecimal v = new BigDecimal(cell.getNumericCellValue(), new MathContext(0));
							String fmt = valueHelper.format(v);
							data.append(fmt);
							break;
						}
						case STRING: {
							data.append(cell.getStringCellValue());
							break;
						}
						case FORMULA: {
							data.append("");
							break;
						}
						case BLANK: {
							data.append("");
							break;
						}
						case BOOLEAN: {
							data.append(cell.getBooleanCellValue());					
							break;
						}
						default: {
							data.append(cell);
							break;
						}
					}
					
					// Cells that were never written count as blank, so later values keep their
					// column.
					if (hasNext) {
						data.append(delimiter);					
					}
				}
				data.append("\r\n");
			}

			// Writes UTF-8 text with CRLF line ends, truncating an existing file or creating a new
			// one.
			Files.write(
					outputFile.toPath(), 
					data.toString().getBytes("utf-8"), 
					(outputFile.isFile() ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.CREATE));
		}
		finally {
			if (workbook != null) {
				workbook.close();
				workbook = null;				
			}
		}
	}	
	
	public DataTable convertToDataTable(File inputFile, String sheetName, boolean firstLineColumnNames) throws FileNotFoundException, IOException {
		
		DataTable ret = null;
		long msecs = System.currentTimeMillis(); 
	    // Holds one definition per column index, created the first time that index is reached and
	    // shared by all later rows.
	    ArrayList<ExcelCell> cells = new ArrayList<ExcelCell>();
	    ExcelValueHelper vh = valueHelper;
		Workbook workbook = null;	    
		
		try(FileInputStream fis = new FileInputStream(inputFile)) {
		
			if (inputFile.getName().toLowerCase().endsWith(".xlsx")) {
				workbook = new XSSFWorkbook(fis);
			}
			else if (inputFile.getName().toLowerCase().endsWith(".xls")) {
				workbook = new HSSFWorkbook(fis);
			}
			else {
				throw new IOException("File format not supported for conversion!");
			}
	
			Sheet sheet = null;
			if ((sheetName != null) && (sheetName.length() > 0)) {
				sheet = workbook.getSheet(sheetName);
			}
			else {
				sheet = workbook.getSheetAt(0);
			}
			
			if (sheet == null) {
				throw new IOException("Cannot find sheet: " + sheetName);
			}
			
			// Reassigned so the table is named after the sheet actually used.
			sheetName = sheet.getSheetName();
			ArrayList<ExcelRow> rows = new ArrayList<ExcelRow>();
			Iterator<Row> rowIterator = sheet.iterator();
			
			int rowIndex = 0, cellIndex;
			
			while (rowIterator.hasNext()) {
				
				Row row = rowIterator.next();
				cellIndex = 0;
				int lastCellNum = row.getLastCellNum();
				ExcelRow currentRow = null;
				
				// In header mode the first iterated row builds no ExcelRow; its values only supply
				// captions.
				if (!firstLineColumnNames || (rowIndex > 0)) {
					currentRow = new ExcelRow();
				}
	
				while (cellIndex < lastCellNum) {
	
					Cell cell = row.getCell(cellIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					Object cellValue = null;
					ExcelCellType cellType = ExcelCellType.String;
					
					switch(cell.getCellTypeEnum()) {
						case NUMERIC: {
							// Numbers with a date format become Date values, and the rest become
							// unrounded BigDecimals.
							if (DateUtil.isCellDateFormatted(cell)) {
								cellType = ExcelCellType.Date;
								cellValue = cell.getDateCellValue();
							}
							else {
								BigDecimal v = new BigDecimal(cell.getNumericCellValue(), new MathContext(0));
								cellValue = v;
								cellType = ExcelCellType.Numeric;							
							}
							break;
						}
						case STRING: {
							cellValue = cell.getStringCellValue();
							break;
						}
						case FORMULA: {
							cellValue = "";
							break;
						}
						case BLANK: {
							cellValue = "";
							break;
						}
						case BOOLEAN: {
							cellValue = cell.getBooleanCellValue();					
							cellType = ExcelCellType.Boolean;
							break;
						}
						default: {
							cellValue = cell.toString();
							break;
						}
					}
	
					// An index not seen yet gets its definition here: a header cell leaves the
					// type Undefined and lends a non-empty value as caption, and an uncaptioned
					// column is named by index, e.g. Column2.
					if (cells.size() <= cellIndex) {
						
						ExcelCell cellDef = new ExcelCell();
						if (rowIndex == 0 && firstLineColumnNames) {
							cellDef.setType(ExcelCellType.Undefined);
							if (cellValue != null && cellValue.toString().length() > 0) {
								cellDef.setCaption(cellValue.toString());
							}
						}
						else {
							cellDef.setType(cellType);
						}
						
						if (cellDef.getCaption() == null || cellDef.getCaption().length() == 0) {
							cellDef.setCaption("Column" + cellIndex);
						}
						
						cells.add(cellDef);
					}
					else {
						ExcelCell cellDef = cells.get(cellIndex);
						// An Undefined column takes the type of its first data value.
						if (cellDef.getType() == ExcelCellType.Undefined) {
							cellDef.setType(cellType);
						}
						else if ((cellDef.getType() != ExcelCellType.String) &&
								(cellDef.getType() != cellType)) {
							// Reached when the column is not String and the value's type differs,
							// e.g. a Boolean under Numeric.
							try {
							    cellValue = vh.changeType(cellValue, cellDef.getType());
							}
							catch(Exception ex) {
								// A fixed type aborts the whole conversion and reports the row and
								// cell index; otherwise the column widens to String and keeps the
								// unconverted value.
								if (cellDef.isTypeFixed()) {
									throw new IOException("Cell value type mismatch " +
											"(RowIndex := " + rowIndex +
											", CellIndex := " + cellIndex + ")");
								}
								else {
									// Values already stored under the old type are
									// reconverted when the table is built.
									cellDef.setType(ExcelCellType.String);
									cellDef.setNeedsFormat(true);
								}
							}
						}
					}
					
					if (currentRow != null) {
						// Header values are dropped here because no row object exists for them.
						currentRow.Values.add(cellValue);
					}
					
					cellIndex++;
				}
				
				// The first data row whose values are all null or empty ends reading, so data rows
				// A, blank, C give a table holding only A; a row with no cells is skipped without
				// stopping.
				if ((currentRow != null) && (currentRow.Values.size() > 0)) {
					if (currentRow.isEmpty()) {
						break;
					}
					else {
						rows.add(currentRow);
					}
				}
				rowIndex++;
			}
	
			boolean needsFormat = false;
			DataTableBuilder builder = DataTableBuilder.create(sheetName);
			// Columns follow cell index order, and an Undefined column gets String through
			// getColumnClass.
			for(ExcelCell cellDef : cells) {
				builder = builder.withColumn(cellDef.getColumnClass(), cellDef.getCaption(), new Object[] {});
				if (cellDef.isNeedsFormat()) {
					needsFormat = true;
				}
			}
			ret = builder.build().get();
			for(ExcelRow row : rows) {
				if (needsFormat) {
					for (int i = 0; i < row.Values.size(); i++) {
						Object v = row.Values.get(i);
						if (cells.get(i).isNeedsFormat() && (v != null) && !(v instanceof String)) {
							row.Values.set(i, (v instanceof BigDecimal) ? vh.format((BigDecimal) v) : v.toString());
						}
					}
				}
				ret.rows().add(row.Values.toArray(new Object[] {}));
			}
		}
		finally {
			if (workbook != null) {
				workbook.close();
				workbook = null;				
			}			
		}
		
		msecs = System.currentTimeMillis() - msecs;
		System.out.println(msecs);
		return ret;
	}

	/**
	 * args[0] is a workbook or a directory, and the optional args[1] is a semicolon-separated
	 * locale list. A file is read into a table and then written as a CSV named with .csv appended,
	 * e.g. data.xlsx.csv; a directory gets one CSV per .xls or .xlsx file.
	 */
	public static void main(String[] args) throws IOException {
		
		File inFile = new File(args[0]);
		File outFile = new File(inFile.toString() + ".csv");
		String[] locale = null;
		
		if (args.length > 1) {
			locale = args[1].split(";");
		}
		
		ExcelHelper eh = new ExcelHelper(locale);
		if (inFile.isFile())
			eh.convertToDataTable(inFile, null, true);
		
		if (inFile.isDirectory()) {
			for (File fil : inFile.listFiles()) {
				if (fil.isFile() && (fil.getName().toLowerCase().endsWith(".xlsx") || fil.getName().toLowerCase().endsWith(".xls"))) {
					outFile = new File(fil.toString() + ".csv");
					eh.convertToCSV(fil, outFile);
				}
			}
		}
		else {
			eh.convertToCSV(inFile, outFile);
		}
	}	
}
