package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * This class holds logic methods which are used by other import classes too
 */
public class XMLImportUtils {
	
	public interface ReplacementHandler {
		public String replace(String in);
	}

	/**
	 * This matches a brace-delimited placeholder with at least one character inside and no nested
	 * closing brace, for example "{name}". Empty "{}" is not matched.
	 */
	private String REPLACEMENT_PATTERN = "\\{[^}]+\\}";  

	/**
	 * method makes a simple text replacement in a docx document. Place holders will be enclosed by {}
	 * @param inputFile Input file
	 * @param outputFile Output File to be generated
	 * @param replacements replacements to be made (Search Text, Replace Text) 
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidFormatException
	 */
	public void replaceTexts(File inputFile,File outputFile, final HashMap<String,String> replacements) throws FileNotFoundException, IOException, InvalidFormatException {
		
				// Placeholders with no entry in the map are written back unchanged, braces
				// included.
				ReplacementHandler handler = new ReplacementHandler() {
					@Override
					public String replace(String placeHolder) {

						if(replacements.containsKey(placeHolder)) {
							return replacements.get(placeHolder);
						}
						else
							return placeHolder;
					}
				};
				replaceTexts(inputFile,outputFile,handler);
	}
	
	
	/**
	 * method makes a simple text replacement in a docx document
	 * @param inputFile Input file
	 * @param outputFile Output File to be generated
	 * @param handler supplies the replacement text for each place holder
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidFormatException
	 */
	public void replaceTexts(File inputFile,File outputFile, final ReplacementHandler handler) throws FileNotFoundException, IOException, InvalidFormatException {
		// current limitations - only replacements which are within a single run
		// are possible
		Pattern rp = Pattern.compile(REPLACEMENT_PATTERN);
			// Placeholders split across several runs are not found, because each run is matched on
			// its own text.
			try (XWPFDocument doc = new XWPFDocument(OPCPackage.open(inputFile))) {
				for (XWPFParagraph p : doc.getParagraphs()) {
					List<XWPFRun> runs = p.getRuns();
					if (runs != null) {
						for (XWPFRun r : runs) {
							// Only the first text segment of a run, at position 0, is read and
							// rewritten.
							String text = r.getText(0);
							if (text != null) {
								StringBuffer sb = new StringBuffer();
								Matcher matcher=rp.matcher(text);
		                        while(matcher.find()){
		                              // quoteReplacement stops "$" and "\" in replacement text
		                              // from being read as group references.
		                              matcher.appendReplacement(sb, Matcher.quoteReplacement(handler.replace(matcher.group())));                          
		                        }
		                        matcher.appendTail(sb);
		                        r.setText(sb.toString(), 0);
							}
						}
					}
				}
	
				// now add check for tables
				
				for (XWPFTable tbl : doc.getTables()) {
				   // Only top-level paragraphs and tables are scanned. Headers, footers and nested
				   // tables are not visited.
				   for (XWPFTableRow row : tbl.getRows()) {
				      for (XWPFTableCell cell : row.getTableCells()) {
				         for (XWPFParagraph p : cell.getParagraphs()) {
				        	for (XWPFRun r : p.getRuns()) {
								String text = r.getText(0);
								if (text != null) {
									StringBuffer sb = new StringBuffer();
									Matcher matcher=rp.matcher(text);
			                        while(matcher.find()){
			                        	matcher.appendReplacement(sb, Matcher.quoteReplacement(handler.replace(matcher.group())));                          
			                        }
			                        matcher.appendTail(sb);
			                        r.setText(sb.toString(), 0);
								}
				        	}
				         }
				      }
				   }
				}

				// The document is written to a separate output file, and the input file is not
				// modified.
				doc.write(new FileOutputStream(outputFile));
		}	
	}	
}
