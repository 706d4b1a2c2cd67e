/*
 * Converts delimited text files in an import directory into XML meta documents. execute reads its
 * settings from the action parameters and fills in defaults. It then hands each matching file that
 * passes checkExclusiveAccess to convertSingleFile, deletes a converted file, and renames a file
 * whose conversion throws with an .err suffix. convertSingleFile tokenizes each line and turns
 * rows into XMLMetaDocument objects. It names each document either from an expression over its
 * metadata or by a running index, and saves it next to the source file after checking that the
 * name stays inside that directory.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.FilePatternFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaTable;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaTableRow;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.text.StrTokenizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FileBasedAction
public class CSV2XMLConvertAction extends ActionBase
{
	protected Logger logger = LoggerFactory.getLogger(CSV2XMLConvertAction.class);

	/**
	 * Groups rows into documents: without tableName every data row becomes its own document; with
	 * tableName rows collect as table rows of one document, and with tableIndex a new document
	 * begins whenever that column's value changes. A document's metadata comes from its first row.
	 */
	protected void convertSingleFile(File file, String delimiter,
			String quotes, String tableName,String tableIndex, boolean columnHeaders,
			String encoding, String fileNameExpression) throws FileNotFoundException, IOException, ParserConfigurationException, Exception
	{
		BufferedReader reader = null;
		try
		{
			// With no encoding the reader falls back to the platform default charset.
			if (encoding != null && encoding.length() != 0)
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),encoding));
			} else {
				reader = new BufferedReader(new FileReader(file));
			}

			Formatter formatter = new Formatter();
			ArrayList<String> columnNames = new ArrayList<String>();
			ArrayList<XMLMetaDocument> metaDocuments = new ArrayList<XMLMetaDocument>();
			String line;
			
			boolean firstLine = true;
			XMLMetaDocument currentDoc = null;
			String lastIndexValue = null;
			String currentIndexValue = null;
			
			String rex2 = "\\s*(\\^[^\\^]*\\^|[^,]*)\\s*";
			
			while ((line = reader.readLine()) != null)
			{
				    StrTokenizer tok = new StrTokenizer(line);
				    tok.setDelimiterString(delimiter);
				    // Only the first character of quotes is used as the quote character.
				    tok.setQuoteChar(quotes.charAt(0));
				    // Empty fields are kept, so a;;c yields three values with an empty middle one,
				    // and later columns stay aligned with their names.
				    tok.setIgnoreEmptyTokens(false);
				    
				    ArrayList<String> columnValues = new ArrayList<String>();
				    
				    
				    String parts[] = tok.getTokenArray(); 

				    for(int i=0; i<parts.length; i++)
				    {
				    	String val = parts[i]; 
						columnValues.add(val);
					
						if (firstLine && columnHeaders)
						{
							
						}
						else
						{
							// Rows longer than the known names get generated names; without
							// headers a three-value first row produces Column1, Column2 and
							// Column3, and with two headers a three-value row adds Column3.
							if (columnValues.size() > columnNames.size())
							{
									columnNames.add("Column"+columnValues.size());
							}
						}
					}
					
					if (firstLine && columnHeaders)
					{
						// The header values become the column names; the header line itself is
						// never turned into a document.
						columnNames = columnValues;
					}
					else
					{
						if (tableIndex != null && tableIndex.length()>0)
						{
							// The index column is found by case-insensitive name; if it is absent,
							// currentIndexValue keeps its previous value.
							for(int i=0; i<columnNames.size(); i++)
							{
								if (columnNames.get(i).equalsIgnoreCase(tableIndex))
								{
									currentIndexValue = columnValues.get(i);
									break;
								}
							}
							if (lastIndexValue != null)
							{
								// Example: index values A, a, B on three rows put the first two
								// rows in one document, since the comparison ignores case, and
								// start a new document at B.
								if (!currentIndexValue.equalsIgnoreCase(lastIndexValue))
								{
									metaDocuments.add(currentDoc);
									currentDoc = null;
								}
							}
							lastIndexValue = currentIndexValue;
						}
						
			            if (currentDoc == null)
			            {
			                currentDoc = new XMLMetaDocument();
			            }
			            
					    // Only a new document's first row fills its metadata; the name list is at
					    // least as long as any data row here because the loop above extended it.
					    if (currentDoc.metadata().isEmpty())
					    {
						    for(int i=0; i<columnValues.size(); i++)
						    {
						    		currentDoc.metadata().put(columnNames.get(i),columnValues.get(i));
						    }
					    }
			            
			            if (tableName != null && tableName.length() > 0)
			            {
			            		XMLMetaTable xmlTable;
			            		// The named table is created on the document's first row and
			            		// reused for its later rows.
			            		if (currentDoc.tables().containsKey(tableName))
			            		{
			            			xmlTable = currentDoc.tables().get(tableName);
			            		} else {
				            		xmlTable = new XMLMetaTable();
				            		xmlTable.setName(tableName);
					            		currentDoc.tables().put(tableName,xmlTable);
			            		}

			            		XMLMetaTableRow row = new XMLMetaTableRow();
			            		for(int i=0; i<columnValues.size(); i++)
			            		{
			            			String columnVal = columnValues.get(i);
			            			row.setValue(columnNames.get(i),columnVal);
			            		}
			            		xmlTable.rows().add(row);
			            } else {
			            	// Without a table name each row is finished as its own document
			            	// straight away.
			            	metaDocuments.add(currentDoc);
			            	currentDoc = null;
			            }
					}
					firstLine = false;
					
			}
			
    		// Flushes the document still being built when the file ends.
    		if (currentDoc != null)
    		{
    			metaDocuments.add(currentDoc);
    		}
    		
			int docIdx = 0;
			// Case-insensitive ordering makes names that differ only in case, such as A.xml and
			// a.xml, count as duplicates.
			TreeMap<String,XMLMetaDocument>hmFileNames = new TreeMap<String, XMLMetaDocument>(String.CASE_INSENSITIVE_ORDER);
			HashMap<XMLMetaDocument,String>hmFileNamesRev = new HashMap<XMLMetaDocument, String>();
			
			// All expression names are computed before any XML is written, so a failing expression
			// or a duplicate aborts the file with nothing saved.
			if (fileNameExpression != null && fileNameExpression.length()>0)
			{
				for(XMLMetaDocument metaDoc:metaDocuments)
				{
					ExpressionDictionary dic = new ExpressionDictionary();
					
					for(Map.Entry<String, Object> be:metaDoc.metadata().entrySet())
					{
						// Column values reach the expression under their names in braces, for
						// example {Invoice}.
						dic.put("{"+be.getKey()+"}", be.getValue().toString());
					}
			
					ExpressionParser parser = new ExpressionParser();
					String fileName;
					try
					{
						fileName = ExpressionUtils.convertToString(parser.eval(fileNameExpression, dic));
					} catch (Exception ex)
					{
						throw new Exception("File name generation through expression throws error: ",ex);
					}
			
					if (hmFileNames.containsKey(fileName))
					{
						throw new Exception("File name generation through expression generates duplicates " + fileName);
					}
					
					hmFileNames.put(fileName,metaDoc);
					hmFileNamesRev.put(metaDoc, fileName);
				}
			}
			
			for(XMLMetaDocument metaDoc:metaDocuments)
			{
				// Default name is the source name, an underscore and the index: orders.csv yields
				// orders.csv_0.xml, orders.csv_1.xml and so on.
				String fileName = file.getName() + "_" + docIdx +".xml";
				
				if (hmFileNamesRev.containsKey(metaDoc))
				{
					fileName = hmFileNamesRev.get(metaDoc);
				}
				
				File xmlFile=new File(file.getParentFile(),fileName);
				// An expression name may contain parent steps such as ../, so the target must
				// resolve inside the source file's directory; documents saved before a rejected
				// one stay on disk.
				if (!isInsideDir(file.getAbsoluteFile().getParentFile(), xmlFile))
				{
					throw new Exception("File name generation through expression points outside the import directory " + fileName);
				}
	    		metaDoc.saveTo(xmlFile);
				docIdx++;
			}
		} finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
	}
	
	/**
	 * Compares canonical paths, which resolve . and .. segments. The trailing separator stops a
	 * sibling sharing a prefix from passing: base /data/in becomes /data/in/, so /data/inbox/a.xml
	 * is rejected. The base directory itself also fails the test.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	@Override
	public boolean execute(ImportDir dir, ImportAction eventData) {
		
		this.initLogger(dir);
		boolean ret = false;
		
		String scolumnHeaders = eventData.getString("columnheaders");
		String extensions = eventData.getString("extensions");
		String delimiter = eventData.getString("delimiter");
		String quotes = eventData.getString("quotes");
		String tableName = eventData.getString("tablename");
		String tableIndex = eventData.getString("tableindex");
		String encoding = eventData.getString("encoding");
		String fileNameTemplate = eventData.getString("filenameexpression");

		
		boolean columnHeaders  = true;
		
		File dirf = new File(dir.getPath());

		// Defaults: delimiter ;, quote character ", file pattern *.csv, and column headers on.
		if (delimiter == null || delimiter.length() == 0)
		{
			delimiter = ";";
		}
		
		// The two-character text \t, compared ignoring case, is turned into a real tab character.
		if (delimiter.equalsIgnoreCase("\\t"))
		{
			delimiter = "\t";
		}

		if (quotes == null || quotes.length() == 0)
		{
			quotes = "\"";
		}
		

		if (extensions == null || extensions.length() == 0)
		{
			extensions = "*.csv";
		}

		
		if (scolumnHeaders != null && scolumnHeaders.length() > 0)
		{
			// Only true or 1, ignoring case, keep headers on; any other non-empty value turns them
			// off.
			if (scolumnHeaders.equalsIgnoreCase("true") || scolumnHeaders.equalsIgnoreCase("1"))
			{
				columnHeaders = true;
			} else
			{
				columnHeaders = false;
			}
		}
		
		for(File file : dirf.listFiles(new FilePatternFilter(extensions, true)))
		{
			if (logger.isInfoEnabled())
			{
				logger.info("Converting " + file.getName() +" to XML");
			}

			try
			{
				// A file is converted and then deleted only when checkExclusiveAccess returns
				// true; otherwise it is left in place with a warning.
				if (checkExclusiveAccess(file))
				{
					convertSingleFile(file, delimiter, quotes, tableName,tableIndex, columnHeaders, encoding, fileNameTemplate);
					file.delete();
				} else
				{
					if (logger.isWarnEnabled())
					{
						logger.warn("File " + file.getName() + " has been opened by another process. Skipping");
					}
				}
			} catch (Exception ex)
			{
				if (logger.isErrorEnabled())
				{
					logger.error("Error while converting file " + file.getName() +": ", ex);
				}
				// Any failure renames the source to its name plus .err in the same directory; XML
				// files already written for it are not removed.
				File errFile = new File (file.getParent(),file.getName() + ".err");
				
				file.renameTo(errFile);
			}
			
		}
		
		return ret;
	}

	@Override
	public void destroy() {
		
		
	}
	
	/**
	 * Runs the action once against the current working directory, with parameters built from the
	 * command-line arguments by ImportAction.fromArgs.
	 */
	public static void main(String[] args)
	{
		ImportAction action = ImportAction.fromArgs(args);
		ImportDir importDir = new ImportDir();
		importDir.setPath(System.getProperty("user.dir"));
		CSV2XMLConvertAction ai  = new CSV2XMLConvertAction();
		ai.execute(importDir, action);
		
	}
}
