/*
 * Reads PDF files from a profile's input directory, recognizes each document's type and fields
 * from the pattern file's rectangles and regular expressions, and writes the results to the output
 * directory. process() loops over the input directory and calls processFile for each entry.
 * processFile optionally splits a file into page files and runs processFileInternal on each one,
 * which fills documentList with DocEntry objects. processFile then optionally merges consecutive
 * matching pages, writes the PDF, a fulltext .txt and a meta .xml, and moves failed files to the
 * error directory. profile and patternFile must be set before processFile is called, and
 * documentList holds only the entries of the file being processed.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import eu.fenvatia.elo.easyapi.postscript.GhostscriptSettings;
import eu.fenvatia.elo.easyapi.postscript.GhostscriptWrapper;
import eu.fenvatia.elo.easyapi.postscript.PDFToolkitHelper;
import eu.fenvatia.ftp4elo.activeimport.filters.FulltextFilter;
import eu.fenvatia.ftp4elo.activeimport.filters.FulltextInfo;
import eu.fenvatia.ftp4elo.activeimport.filters.FulltextPage;
import eu.fenvatia.ftp4elo.activeimport.filters.XPDFFulltextFilter;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaTable;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaTableRow;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Processor {

	/**
	 * Mutable holder for the text that the next recognition item matches against.
	 * evalRectangleItem loads a rectangle's text into it, and evalRegexItem may shorten it.
	 */
	private class MatchText {
		public String CurrentValue = null;
	}
	
	/**
	 * One recognized document: its page files, page fulltexts, detected doc type and meta
	 * document. Exception holds the error instead when recognition failed.
	 */
	private class DocEntry {
		public ArrayList<File> Files; 
		public ArrayList<FulltextPage> FullText;
		public DocType DocType;
		public XMLMetaDocument MetaDoc;
		public Exception Exception;
		
		public DocEntry()
		{
			Files = new ArrayList<File>();
			Exception = null;
			FullText = new ArrayList<FulltextPage>();
			DocType = null;
			MetaDoc = null;
		}
		
		/**
		 * Returns 0 when both entries have the same doc type name and system (ignoring case) and
		 * the same primary key. processFile uses this to decide whether a page continues the
		 * previous document. Example: this entry is of type "Invoice" and v has no type and no
		 * key; the name check gives 0, the system check gives 0, and the empty key of v gives 0,
		 * so the two count as equal.
		 */
		public int compareTo(DocEntry v)
		{
			String vDtName1;
			String vDtName2;
			String vDtSy1;
			String vDtSy2;
			int ret = 0;
			
			vDtName1 = (DocType != null) ? DocType.getName() : "NoDocType";
			vDtName2 = (v.DocType != null) ? v.DocType.getName() : "NoDocType";
			vDtSy1 = (DocType != null) ? DocType.getSystem() : "NoSystem";
			vDtSy2 = (v.DocType != null) ? v.DocType.getSystem() : "NoSystem";
			
			// Asymmetric: a named type here compared with an untyped v counts as equal, but the
			// reverse case compares "NoDocType" by text.
			if ((!vDtName1.equals("NoDocType")) && (vDtName2.equals("NoDocType")))
				ret = 0;
			else
				ret = vDtName1.compareToIgnoreCase(vDtName2);
			
			if (ret == 0)
			{
				if ((!vDtSy1.equals("NoSystem")) && (vDtSy2.equals("NoSystem")))
					ret = 0;
				else
					ret = vDtSy1.compareToIgnoreCase(vDtSy2);
				
				if (ret == 0)
				{
					// A v without primary key values matches any key, and key lists of different
					// lengths never match.
					if (v.PrimaryKey.size() == 0)
						ret = 0;
					else
					if (v.PrimaryKey.size() != PrimaryKey.size())
						ret = 1;
					else
					{
						for (int i = 0; (i < v.PrimaryKey.size()) && (ret == 0); i++)
						{
							// Compares v against this entry, so the sign is the reverse of the
							// usual compareTo convention. A null key value sorts before any
							// non-null value.
							String k1 = v.PrimaryKey.get(i);
							String k2 = PrimaryKey.get(i);
							ret = (k1 == null) ? ((k2 == null) ? 0 : -1) : ((k2 == null) ? 1 : k1.compareTo(k2));
						}
					}
				}
			}
			
			return ret;
		}
		
		
		/**
		 * Values of the doc type's primary key fields in declaration order, filled by
		 * processFileInternal; an entry is null when its meta key was not set.
		 */
		public ArrayList<String> PrimaryKey = new ArrayList<String>();
	}
	
	protected Profile profile = null;
	protected PatternFile patternFile = null;
	protected Logger logger = LoggerFactory.getLogger(Processor.class);
	/**
	 * Entries produced for the current file; processFile clears this list on each call.
	 */
	protected ArrayList<DocEntry> documentList = new ArrayList<DocEntry>();
	
	public Processor()
	{
		
	}

	public Processor(Profile p, PatternFile f)
	{
		profile = p;
		patternFile = f;
	}
	
	public PatternFile getPatternFile() {
		return this.patternFile;
	}

	public void setPatternFile(PatternFile patternFile) {
		this.patternFile = patternFile;
	}

	public Profile getProfile() {
		return this.profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	
	public void process()
	{
		this.process(this.profile, this.patternFile);
	}
	
	/**
	 * Stores p and f for later calls, processes every entry of the input directory, then empties
	 * the temp directory.
	 */
	public void process(Profile p, PatternFile f)
	{
		ArrayList<String> listDirs = new ArrayList<String>();
		int index = 0;
		File inputDir;
		File outputDir = new File(p.getOutputDir());
		
		profile = p;
		patternFile = f;
		
		if (!outputDir.isDirectory())
		{
			// mkdir creates only the last path level, so the parent of the output directory must
			// already exist.
			outputDir.mkdir();
		}
		
		if ((p.getZipFileFilter() != null) && (!p.getZipFileFilter().isEmpty()))
		{
			this.unzipFiles(p);
		}
		
		listDirs.add(p.getInputDir());
		
		
		if (f != null)
			patternFile = f;
		
		for (index = 0; index < listDirs.size(); index++)
		{
			inputDir = new File(listDirs.get(index));
			
			if (inputDir.isDirectory())
			{
				// Exceptions from a single file are logged so that the remaining files are
				// still processed.
				for (File file : inputDir.listFiles())
				{
					try
					{
						this.processFile(file);
					} 
					catch (Exception ex)
					{
						logger.error("Error on file " + file.getName() + ": ", ex);
					}
				}
			}
			else
			{
				if (logger.isErrorEnabled())
					logger.error("Input directory not found: " + inputDir.getPath());
			}
		}
		
		// Runs only after all files are done, so the page files from unclipping stay available
		// while a file is being merged.
		this.cleanupTempDir();
	}

	/**
	 * Deletes only plain files directly inside the temp directory; subdirectories are kept. Does
	 * nothing when no temp directory is configured.
	 */
	public void cleanupTempDir()
	{
		if ((profile.getTempDir() != null) && (profile.getTempDir().length() > 0))
		{
			if (logger.isInfoEnabled())
				logger.info("Cleaning up temp directory: " + profile.getTempDir());
			File tmpDir = new File(profile.getTempDir());

			if (tmpDir.isDirectory())
			{
				for (File file : tmpDir.listFiles())
				{
					if (file.isFile())
						file.delete();
				}
			}
		}
	}

	// The doc type's trigger field and its sub items are collected after the regular fields
	private RecognitionItem[] collectItems(DocType dt, @SuppressWarnings("rawtypes") Class type)
	{
		ArrayList<RecognitionItem> list = new ArrayList<RecognitionItem>();
		
		// The class must match exactly (getClass().equals), so subclasses of type are not
		// collected.
		collectItemsInternal(dt.getFields(), list, type);
		
		if (dt.getTriggerField() != null)
		{
			if (dt.getTriggerField().getClass().equals(type))
				list.add(dt.getTriggerField());
			
			if (dt.getTriggerField() instanceof RecognitionContainer)
			{
				RecognitionContainer tc = (RecognitionContainer)dt.getTriggerField();
				collectItemsInternal(tc.getItems(), list, type);
			}
		}
		
		return list.toArray(new RecognitionItem[0]);
	}

	/**
	 * Copies in 32 KB chunks. The output is created or overwritten, and both streams are closed in
	 * finally, so a failed read or write still closes them before the exception propagates.
	 */
	public static void copyFile(File in, File out) throws Exception 
	{
	    FileInputStream fis  = new FileInputStream(in);
	    FileOutputStream fos = new FileOutputStream(out);
	    try {
	        byte[] buf = new byte[32768];
	        int i = 0;
	        while ((i = fis.read(buf)) != -1) {
	            fos.write(buf, 0, i);
	        }
	    }
	    catch (Exception e) 
	    {
	        throw e;
	    }
	    finally
	    {
	        if (fis != null) fis.close();
	        if (fos != null) fos.close();
	    }
	}
	
	/**
	 * Walks depth-first, adding a matching container before its own children, so the list follows
	 * the order in which items are declared.
	 */
	private void collectItemsInternal(RecognitionItemCollection coll, ArrayList<RecognitionItem> list, @SuppressWarnings("rawtypes") Class type)
	{
		for (RecognitionItem ri : coll)
		{
			if (ri.getClass().equals(type))
				list.add(ri);
			
			if (ri instanceof RecognitionContainer)
			{
				collectItemsInternal(((RecognitionContainer)ri).getItems(), list, type);
			}
		}
	}
	
	/**
	 * Dispatches on the item's runtime type; any other type, or null, matches no branch and
	 * returns false without touching doc.
	 */
	private boolean evalItem(RecognitionItem ri, XMLMetaDocument doc, MatchText cvalue)
	{
		boolean ret = false;
		
		if (ri instanceof AddressInformationItem)
			ret = this.evalAddressItem((AddressInformationItem)ri, doc, cvalue);
		else
		if (ri instanceof RecognitionRectangle)
			ret = this.evalRectangleItem((RecognitionRectangle)ri, doc, cvalue);
		else
		if (ri instanceof RegexItem)
			ret = this.evalRegexItem((RegexItem)ri, doc, cvalue);
		
		return ret;
	}
	
	/**
	 * Parses the current text into an AddressInformation and stores each declared getter's result
	 * under "<item name>.<property>". For example, item "Sender" with getCity gives key
	 * "Sender.City". When a call fails, the key is still written with an empty string. The method
	 * always returns true.
	 */
	private boolean evalAddressItem(AddressInformationItem ain, XMLMetaDocument doc, MatchText cvalue)
	{
		String propName;
		String keyName;
		String keyValue;
		AddressInformation ainfo = new AddressInformation(cvalue.CurrentValue);
		
		for (Method mtd : ainfo.getClass().getDeclaredMethods())
		{
			propName = mtd.getName();
			if (propName.startsWith("get"))
			{
				propName = propName.substring(3);
				keyName = ain.getName() + "." + propName;
				keyValue = "";
				
				try
				{
					keyValue = (String)mtd.invoke(ainfo);
				}
				catch (Exception ex)
				{
					ex.hashCode();
				}
				
				doc.setMetaKey(keyName, keyValue);
			}
		}
		
		return true;
	}
	
	private boolean evalRegexItem(RegexItem ri, XMLMetaDocument doc, MatchText cvalue)
	{
		// A non-conditional item counts as successful even without a match; a conditional one
		// succeeds only when at least one match is found.
		boolean ret = !ri.isConditionalItem();
		NamedPattern rx = ri.getRegexObject();	
		NamedMatcher matcher;
		String currentFulltext;
		String grpName;
		String grpVal;
		
		int lastMatch = -1;
		
		currentFulltext = cvalue.CurrentValue;
		
		if (currentFulltext == null)
			return ret;
		
		// Every character of the decoded filter string is removed before matching; for example, if
		// the decoded set is "-", the text "12-34" becomes "1234".
		if ((ri.getFilterChars() != null) && (ri.getFilterChars().length() > 0))
		{
			String allChars = EscapeCharDecoder.decode(ri.getFilterChars());
			char currChar;
			
			for (int i = 0; i < allChars.length(); i++)
			{
				currChar = allChars.charAt(i);
				currentFulltext = currentFulltext.replace(String.valueOf(currChar), "");
			}
		}

		matcher = rx.matcher(currentFulltext);
		
		// Each match writes every participating named group as a meta key. A group seen again
		// becomes a table with a "Value" column, for example group Amount matching "10" and then
		// "20". After the first match the key is 10. The second match creates table Amount with
		// row 10, sets the key to 20 and appends row 20.
		while (matcher.find())
		{ 
			for (String grName : rx.groupNames())
			{
				grpVal = null;
								
				// Numeric group names and groups that did not participate in the match are skipped.
				if (isNumeric(grName) || (matcher.group(grName) == null))
				{
					
				}
				else
				{
					grpName = grName;
					grpVal = matcher.group(grName).trim();
					XMLMetaTable tbl = null;
				
					// Tables created in advance for the doc type (see processFileInternal) collect
					// a row from the very first match.
					if ((doc.hasMetaKey(grpName)) || (doc.tables().containsKey(grpName)))
					{
						if (doc.tables().containsKey(grpName)) 
						{
							tbl = doc.tables().get(grpName);
						}
						else
						{
							tbl = new XMLMetaTable();
							tbl.setName(grpName);
							tbl.fieldNames().add("Value");
							doc.tables().put(grpName, tbl);
							
							XMLMetaTableRow row = new XMLMetaTableRow();
							row.setValue("Value", doc.getMetaKey(grpName));
							tbl.rows().add(row);
						}
					}
				
					doc.setMetaKey(grpName, grpVal);
				
					if (tbl != null)
					{
						XMLMetaTableRow row = new XMLMetaTableRow();
						row.setValue("Value", grpVal);
						tbl.rows().add(row);
					}
				}
			}
			
			// Remembers the end offset of the furthest match, measured in the filtered text.
			if (matcher.end() > lastMatch)
			{
				lastMatch = matcher.end();
			}
			
			ret = true;
		}
		
		if ((ri.isTruncateText()) && (lastMatch != -1))
		{
			// Drops the text up to that offset from the shared holder when the item asks for
			// truncation.
			cvalue.CurrentValue = cvalue.CurrentValue.substring(lastMatch);
		}
		
		return ret;
	}

	/**
	 * Each sub item starts again from the rectangle's full text, so one sub item's truncation does
	 * not carry over to the next. Evaluation stops at the first failing sub item, and a rectangle
	 * with no sub items returns true.
	 */
	private boolean evalRectangleItem(RecognitionRectangle rri, XMLMetaDocument doc, MatchText cvalue)
	{
		boolean ret = true;
		
		for (RecognitionItem subRi : rri.getItems())
		{
			cvalue.CurrentValue = rri.getFulltext();
			ret = this.evalItem(subRi, doc, cvalue);

			if (ret == false)
				break;
		}		

		return ret;
	}

	/**
	 * Every entry of subs must be a RecognitionRectangle, or the cast throws. Clears each
	 * rectangle's text, asks the filter for the text inside each rectangle on this one page, and
	 * stores each result by its index. A rectangle without a result keeps null.
	 */
	private void fetchFulltextInfo(FulltextFilter f, int pageIndex, RecognitionItem[] subs) throws Exception
	{
		Rectangle2D[] drawRects = new Rectangle2D[subs.length];
		int index = 0;
		
		for (int i = 0; i < subs.length; i++)
		{
			RecognitionRectangle rri = (RecognitionRectangle)subs[i];
			((RecognitionRectangle)subs[i]).setFulltext(null);
			drawRects[index++] = rri.toRectangleF();
		}
		
		FulltextPage[] pages = f.getFulltext(pageIndex, pageIndex, drawRects);
		// The requested range is a single page, so only the first returned page is read.
		FulltextPage pg = pages[0];

		for (FulltextInfo info : pg.getInfos())
		{
			((RecognitionRectangle)subs[info.getIndex()]).setFulltext(info.getData().toString());
		}
	}
	
	private boolean isNumeric(String s)
	{
		// True for one or more ASCII digits only; the empty string is false.
		return s.matches("[0-9]+");
	}

	/**
	 * On success the output lands in the output directory, and failures are moved to the error
	 * directory. Exceptions per page or file are caught and recorded as entries, so the remaining
	 * pages are still handled.
	 */
	public void processFile(File file) throws Exception
	{
		documentList.clear();
		
		if (profile.isUnclipPages())
		{
			File outDir = new File(profile.getTempDir());
			File spf;
			String suffix = "";
			// Lower-cased name split at the last dot: "Scan.PDF" gives prefix "scan" and suffix
			// ".pdf", so a page file "scan_0001.pdf" is accepted.
			String prefix = file.getName().toLowerCase();
			
			if (prefix.contains("."))
			{
				suffix = prefix.substring(prefix.lastIndexOf("."));
				prefix = prefix.substring(0, prefix.lastIndexOf("."));
			}
			
			// The page files in page order (a directory listing has no order)
			for (File f : PDFToolkitHelper.unclipFile(file, outDir))
			{
				spf = f;

				if ((!f.isDirectory()) && (spf.getName().toLowerCase().startsWith(prefix + "_")) && ((suffix.length() == 0) || (spf.getName().toLowerCase().endsWith(suffix))))
				{
					try
					{
						this.processFileInternal(f, false, null);
					}
					catch (Exception ex)
					{
						// A failing page becomes an entry carrying the exception, so it is moved
						// to the error directory later.
						DocEntry de = new DocEntry();
						de.Files.add(f);
						de.Exception = ex;
						documentList.add(de);
					}
				}
			}
		}
		else
		{
			try
			{
				this.processFileInternal(file, true, null);
			}
			catch (Exception ex)
			{
				DocEntry de = new DocEntry();
				de.Files.add(file);
				de.Exception = ex;
				documentList.add(de);
			}
		}

		File targetFile = null;
		// One settings object serves every entry; PDF/A mode is switched on before the commands
		// are rebuilt.
		GhostscriptSettings gsSettings = new GhostscriptSettings();
		
		if (profile.isConvertToPDFA())
		{
			gsSettings.setUsePDFABMode(true);
			gsSettings.refreshCommands();
		}
		
		if (documentList.size() > 0)
		{
			File outputDir = new File(profile.getOutputDir());
			File targetDir = outputDir;
			ArrayList<DocEntry> clippedArray = documentList;
			DocEntry de;
		
			if (profile.isClipPages())
			{
				// Only the first entry of each merged document is written below.
				clippedArray = new ArrayList<DocEntry>();
				
				DocEntry lda = null;
				for (DocEntry de2 : documentList)
				{
					// Pages matching the previous document are appended to it, and so are pages
					// without a trigger; a page that failed otherwise (missing fields) stands alone
					if ((lda != null) && (de2.Exception == null || de2.Exception instanceof NoMatchingDocTypeException)
							&& (lda.compareTo(de2) == 0))
					{
						// Only the page file is appended; the meta document and fulltext of de2
						// are dropped, so the merged document keeps those of its first page. A
						// page without a trigger has no type and no key and therefore always joins
						// the previous document.
						lda.Files.add(de2.Files.get(0));
					}
					else
					{
						lda = de2;
						clippedArray.add(de2);
					}
				}
			}
			
			if (logger.isInfoEnabled())
				logger.info("Found total " + documentList.size() + " documents");
		
			for (DocEntry docEntry : clippedArray)
			{
				de = docEntry;
				// The first page names the output and is the file moved on error.
				file = docEntry.Files.get(0);
				
			
				if (de.Exception == null)
				{
					targetFile = new File(targetDir, file.getName());
					int fileNameCtr = 1;
					String fileName;
				
					while (targetFile.isFile())
					{
						fileName = FilenameUtils.getBaseName(targetFile.getName());
						fileName += "_" + Integer.toString(fileNameCtr);
						fileName += "." + FilenameUtils.getExtension(targetFile.getName());
						targetFile = new File(targetDir, fileName);
					}
				
					// Merge the pages via Ghostscript when clipping or converting to PDF/A, otherwise copy the file
					if ((profile.isClipPages()) && (docEntry.Files.size() > 0) || (profile.isConvertToPDFA()))
					{
						// On failure, the first source file is moved to the error directory under
						// the target name, and the remaining output steps for this entry are
						// skipped.
						if (!GhostscriptWrapper.newInstance(gsSettings).clipPages(docEntry.Files.toArray(new File[0]), targetFile))
						{
							if (logger.isErrorEnabled())
								logger.error("Error while clipping pages for file " + file.getName());
						
							File errDir = new File(profile.getErrorDir());
							File errFile = new File(errDir, targetFile.getName());
							
							if (!errDir.isDirectory())
								errDir.mkdirs();
							
							file.renameTo(errFile);
							continue;
						}
					}
					else
					if (!targetDir.equals(file.getParentFile()))
					{
						copyFile(file, targetFile);
					}
				
					if (profile.isFullText())
					{
						// Written as "<target>.txt" in UTF-8: the first text block of each page,
						// then a line holding a tab that separates pages.
						File fulltextFile = new File(targetDir, targetFile.getName() + ".txt");
						PrintWriter writer;
															
						if (fulltextFile.isFile())
							fulltextFile.delete();
					
						writer = new PrintWriter(fulltextFile, "utf-8");

						for (FulltextPage fp : de.FullText)
						{
							if (fp.getInfos().size() > 0)
								writer.println(fp.getInfos().get(0).getData());
							writer.println('\t');
						}
					
						writer.flush();
						writer.close();
					}
				
					if (profile.isWriteMetaFile())
					{
						File metaFile = new File(targetDir, targetFile.getName() + ".xml");
						// MetaDoc is always set for entries without an exception, since
						// processFileInternal assigns it before adding the entry.
						de.MetaDoc.saveTo(metaFile);
					
						// Source files named "document$..." are deleted once the meta file is written
						if (file.getName().toLowerCase().startsWith("document$"))
						{
							file.setWritable(true);
							file.delete();
						}
					}
				
				}
				else
				{
					logger.error("Error on file " + file.getName() + ": ", de.Exception);

					File errDir = new File(profile.getErrorDir());
					File errFile = new File(errDir, file.getName());
					
					if (!errDir.isDirectory())
						errDir.mkdirs();
					
					// Failed entries keep their original name in the error directory.
					file.renameTo(errFile);
				}
			}
		}
	}
		
	
	public void processFileInline(File file, XMLMetaDocument metaDoc) throws Exception
	{
		// The caller's meta document receives the extracted keys, and the entry is still appended
		// to documentList.
		this.processFileInternal(file, false, metaDoc);
	}
	
	/*
	 * This function processes a single document. The object DocEntry is added to the documentList array,
	 * DocEntry contains the file(s) that belong to this document, the metadocument, the used docType and the fulltextInfo. 
	 * 
	 */
	protected void processFileInternal(File file, boolean doArchive, XMLMetaDocument metaDoc) throws Exception
	{
		DocType dt = null;
		FulltextFilter f = null;
		DataTable tbl;
		File parentDir;
		File outputDir;
		XMLMetaTable mtMetaTable;
		DocEntry docEntry;
		
		if (metaDoc == null)
			metaDoc = new XMLMetaDocument();
		
		try
		{
			// The filter holds the PDF open; finally closes it on every path that did not already
			// close it.
			f = new XPDFFulltextFilter(file);
			RecognitionItem[] rects = null;
		
			// Only the bare file name is recorded, without its directory.
			metaDoc.setDocFile(new File[] { new File(file.getName()) });
		
			for (int pageIndex = 0; pageIndex < f.getPageCount(); pageIndex++)
			{
				// The doc type is chosen on the first page only, and later pages reuse the chosen
				// type's rectangles.
				if (pageIndex == 0)
				{
					// Key page => Find the current document type
					for (DocType searchDt : patternFile.getDocTypes())
					{
						rects = collectItems(searchDt, RecognitionRectangle.class);
					
						// Fills the rectangle texts of this candidate type before its trigger is
						// evaluated.
						this.fetchFulltextInfo(f, pageIndex, rects);
			
						// Start evaluating the trigger field
						MatchText cvalue = new MatchText();
						RecognitionItem triggerField = searchDt.getTriggerField();
				
						// If no triggerField is specified, use the regex item called "Trigger" or the one with a "Trigger" group.
						if (triggerField == null)
						{
							RecognitionItem[] coll = collectItems(searchDt, RegexItem.class);
					
							for (RecognitionItem itm : coll)
							{
								if (itm instanceof RegexItem)
								{
									if (((RegexItem)itm).getName().compareToIgnoreCase("Trigger") == 0)
									{
										triggerField = itm;
										break;
									}
									else
									if (((RegexItem)itm).getRegex().contains("?<Trigger>"))
									{
										triggerField = itm;
										break;
									}
								}
							}
						}
				
						if (triggerField != null)
						{
							// The trigger is matched against the fulltext of its parent rectangle
							RecognitionRectangle parentRect = (RecognitionRectangle)triggerField.getParentCollection().getParentItem();
							// The trigger's parent item must be a RecognitionRectangle, or the
							// cast throws.
							cvalue.CurrentValue = parentRect.getFulltext();
						}
						
						// The document type matches once the trigger has set the "Trigger" meta key.
						evalItem(triggerField, metaDoc, cvalue);

						if (metaDoc.hasMetaKey("Trigger"))
						{
							dt = searchDt;
							break;
						}
					}
				
					if (dt != null)
					{
						// Stored as meta keys so they go into the meta file.
						metaDoc.setMetaKey("DocType.Name", dt.getName());
						metaDoc.setMetaKey("DocType.System", dt.getSystem());

						if ((dt.getTables() != null) && (dt.getTables().length > 0))
						{
							for (String tableName : dt.getTables())
							{						
								mtMetaTable = new XMLMetaTable();
								mtMetaTable.setName(tableName);
								mtMetaTable.fieldNames().add("Value");
								metaDoc.tables().put(tableName, mtMetaTable);
							}
						}
					}
				}
				else
				{
					// rects still holds the matching type's rectangles, because the search loop
					// broke on that type.
					this.fetchFulltextInfo(f, pageIndex, rects);
				}		
				// Once the document type is detected, we'll evaluate the pages fields
				if (dt == null)
					throw new NoMatchingDocTypeException();
			
				// Fields are evaluated on every page, so later pages overwrite keys or add table
				// rows. Each field starts with empty text, so only rectangles supply text to their
				// sub items.
				for (RecognitionItem fld : dt.getFields())
				{
					MatchText cvalue = new MatchText();
					evalItem(fld, metaDoc, cvalue);
				}
			}
		
			parentDir = file.getParentFile();
			outputDir = parentDir;
		
			if (profile != null)
			{
				if (profile.isClipPages())
				{
					if ((profile.getTempDir() != null) && (profile.getTempDir().length() > 0))
						outputDir = new File(profile.getTempDir());
				}
				else
				if ((profile.getOutputDir() != null) && (profile.getOutputDir().length() > 0))
					outputDir = new File(profile.getOutputDir());
			}
		
			docEntry = new DocEntry();
			docEntry.Files.add(file);
			docEntry.MetaDoc = metaDoc;
			docEntry.DocType = dt;

			if (dt != null)
			{
				// All missing names go into one exception, for example "Missing fields Date,
				// Number"; a key set to an empty string counts as missing.
				if ((dt.getRequiredFields() != null) && (dt.getRequiredFields().length > 0))
				{
					String missingFields = null;
					String fieldName;
				
					for (String s : dt.getRequiredFields())
					{
						fieldName = s;
						String keyVal;
					
						keyVal = metaDoc.getMetaKey(fieldName);
						if ((keyVal == null) || (keyVal.length() == 0))
						{
							if (missingFields == null)
								missingFields = fieldName;
							else
								missingFields = missingFields + ", " + fieldName;
						}
					}
				
					if (missingFields != null)
					{
						throw new Exception("Missing fields " + missingFields);
					}
				}
			
			
				// Fill primary key
				if ((dt != null) && (dt.getPrimaryKey() != null) && (dt.getPrimaryKey().length > 0))
				{
					for (String fieldName : dt.getPrimaryKey())
					{
						docEntry.PrimaryKey.add(metaDoc.getMetaKey(fieldName));
					}
				}

				// Do we have to extract FulltextInfo for each page?
				if ((profile != null) && (profile.isFullText()))
				{
					for (int i = 0; i < f.getPageCount(); i++)
					{
						FulltextPage[] pages = f.getFulltext(i, i);
					
						for (FulltextPage fp : pages)
						{
							if (fp.getInfos().size() > 0)
								docEntry.FullText.add(fp);
						}
					}
				}
			
				documentList.add(docEntry);
			
				// Release resources
				f.close();
				f = null;
			}
			else
				throw new Exception("DocType is null.");
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			if (f != null)
				f.close();
		}
	}

	public void startWatch()
	{

	}

	public void stopWatch()
	{

	}

	private void unzipFiles(Profile p)
	{

	}
}
