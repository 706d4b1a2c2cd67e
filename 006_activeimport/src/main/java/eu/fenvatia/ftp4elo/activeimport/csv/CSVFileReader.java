/*
 * Reads one delimited text file into a CSVTableModel of column names and string-array rows.
 * readAsTable matches each line against a regex built from the delimiter and quote string. When
 * columnHeaders is set it treats the first line as column names, and it generates ColumnN names
 * for any position without one. Delimiter, quotes and headers must be set before readAsTable is
 * called.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

public class CSVFileReader
{
	private File file;
	/**
	 * Defaults: semicolon delimiter, double-quote quoting, first line as headers, and a null
	 * encoding.
	 */
	private String delimiter=";";
	private String quotes="\"";
	private boolean columnHeaders = true;
	private String encoding = null;

	public CSVFileReader(File file)
	{
		this(file,null);
	}
	/**
	 * Only a null encoding selects the default charset.
	 */
	public CSVFileReader(File file, String encoding)
	{
		this.file = file;
		this.encoding = encoding;
	}
	
	/**
	 * Reads the whole file into a table model. It uses the configured encoding, or the default
	 * charset if no encoding is set.
	 */
	public CSVTableModel readAsTable() throws FileNotFoundException, IOException, ParserConfigurationException, Exception
	{
		CSVTableModel ret = new CSVTableModel();
		BufferedReader reader = null;
		try 
		{
			reader = new BufferedReader(encoding != null ? new InputStreamReader(new FileInputStream(getFile()), encoding) : new FileReader(getFile()));
			Formatter formatter = new Formatter();
			boolean firstLine = true;
			String line;
			Pattern pattern;
			Matcher matcher;
			// Format arguments: %1$ is the delimiter and %2$ is the quote string. Both are
			// quoted before being inserted into the regex and character classes, so regex
			// metacharacters are matched literally.
			String regex = "(?<=%1$1s|^)(?:%2$1s([^%2$1s]*)%2$1s|([^%1$1s]*))(?=%1$1s|$)";
			
			regex = formatter.format(regex,Pattern.quote(getDelimiter()),Pattern.quote(getQuotes())).toString();
			// Each match is one field: group 1 holds the text between quotes of a quoted field,
			// group 2 an unquoted field. With delimiter ; and quote ", the line a;"b;c"; yields a,
			// b;c and an empty last field, a;;c yields a, an empty field and c, and an empty line
			// yields one empty field.
			pattern = Pattern.compile(regex);
			
			while ((line = reader.readLine()) != null)
			{
				matcher = pattern.matcher(line);
				
				ArrayList<String> columnValues = new ArrayList<String>();
				while (matcher.find())
				{
					// A quoted field cannot contain the quote character, since its character class
					// excludes it.
					String val = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);

					if (firstLine && isColumnHeaders())
					{
						ret.getColumnNames().add(val);
					} else
					{
						columnValues.add(val);
						if (columnValues.size() > ret.getColumnNames().size())
						{
								ret.getColumnNames().add("Column"+columnValues.size());
						}
					}
				}
				// The header line adds no row; data rows are stored as arrays and may differ in
				// length from one another.
				if (!firstLine || !isColumnHeaders())
				{
					ret.getRowData().add(columnValues.toArray(new String[0]));
				}
				firstLine = false;
			}
		} finally
		{
			if (reader != null)
			{
				reader.close();
			}
			
			
		}
		
		return ret;
	}

	public File getFile()
	{
		return file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public String getDelimiter()
	{
		return delimiter;
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public String getQuotes()
	{
		return quotes;
	}

	public void setQuotes(String quotes)
	{
		this.quotes = quotes;
	}

	public boolean isColumnHeaders()
	{
		return columnHeaders;
	}

	public void setColumnHeaders(boolean columnHeaders)
	{
		this.columnHeaders = columnHeaders;
	}
	
	public static void main(String args[])
	{
		
	}
	
}
