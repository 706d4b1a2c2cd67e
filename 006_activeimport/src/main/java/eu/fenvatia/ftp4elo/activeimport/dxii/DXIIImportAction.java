/*
 * Watches an exchange directory for signal files, and for each one finds its stack directory,
 * waits briefly for that directory's Export.xml and splits it into one XML per DOCUMENT in the
 * import directory, each transformed with docx.xsl. With "importexportfile" enabled, the export
 * file is also copied there with a metadata XML. The signal file is then renamed with the done
 * extension, or with the error extension if any step threw. If a move directory is configured,
 * stack directories of done signal files are moved there afterwards, each followed by its signal
 * file. destroy() sets a flag that stops the loop before the next signal file.
 */
package eu.fenvatia.ftp4elo.activeimport.dxii;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLTransform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DXIIImportAction extends ActionBase {
	protected Logger logger = LoggerFactory.getLogger(DXIIImportAction.class);
	/**
	 * Set by destroy() and checked only at the start of each signal-file iteration, so a file
	 * already being processed still finishes, and the move phase still runs.
	 */
	private boolean shutdownFlag = false;
	
	public DXIIImportAction() {

	}

	public void destroy() {
		shutdownFlag = true;
	}
			
	/**
	 * Copies byte by byte, so the copy is byte-identical regardless of the content's encoding.
	 */
	private void copyFile(File inputFile, File outputFile) throws FileNotFoundException, IOException {
		FileInputStream in = new FileInputStream(inputFile);
		FileOutputStream out = new FileOutputStream(outputFile);
		int c;

		while ((c = in.read()) != -1)
			out.write(c);

		in.close();
		out.close();
	}
	
	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		// Becomes false only when the exchange directory is missing or not a directory; failures
		// of single signal files are logged and marked but leave it true.
		boolean ret = true;
		String exchangeDir = action.getString("exchangedir");
		String watchExtension = action.getString("watchextension");
		String addExtension =action.getString("doneextension");
		String errExtension = action.getString("errextension");
		String scopyExportFile = action.getString("importexportfile");
		action.getString("importarcpath");
		String smoveDir = action.getString("movedir");
		
		File searchDir = null;
		File[] files = null;
		File targetDir = null;
		File doneFile = null;
		File errFile = null;
		File moveDir = null;
		File dirStack = null;
		
		boolean copyExportFile = false;
		final String ELO_IMPORT_DEFAULT_DONE_EXT = ".elo_import_finished";
		final String ELO_IMPORT_DEFAULT_ERR_EXT  = ".elo_import_error";
		final String ELO_IMPORT_DEFAULT_WATCH_EXT = ".sf_export_finished";
				
		// Only "true" or "1", in any case, enable the copy; a missing value or any other value
		// leaves it off.
		if (scopyExportFile != null) {
			if (scopyExportFile.compareToIgnoreCase("true") == 0 ||
				scopyExportFile.compareToIgnoreCase("1") == 0) 
					copyExportFile = true;
		}
		
		if ((watchExtension == null) || (watchExtension.length() == 0)) {
			watchExtension = ELO_IMPORT_DEFAULT_WATCH_EXT;
		}
		
		if ((addExtension == null) || (addExtension.length() == 0)) {
			addExtension = ELO_IMPORT_DEFAULT_DONE_EXT;
		}
		
		if ((errExtension == null) || (errExtension.length() == 0)) {
			errExtension = ELO_IMPORT_DEFAULT_ERR_EXT;
		}
		
		// A leading "*" is stripped, otherwise a missing dot is added: "*.done" gives ".done" and
		// "done" gives ".done", but "*done" gives "done" with no dot.
		if (addExtension.startsWith("*")) {  
			addExtension = addExtension.substring(1);
		} else {  
			if (!addExtension.startsWith(".")) {
				addExtension = "." + addExtension;
			}
		}
		
		if (watchExtension.startsWith("*")) {  
			watchExtension = watchExtension.substring(1);
		} else {  
			if (!watchExtension.startsWith(".")) {
				watchExtension = "." + watchExtension;
			}
		}
		
		if (errExtension.startsWith("*")) {  
			errExtension = errExtension.substring(1);
		} else {  
			if (!errExtension.startsWith(".")) {
				errExtension = "." + errExtension;
			}
		}
		
		if ((exchangeDir == null) || (exchangeDir.length() == 0)) {
    		if (logger.isErrorEnabled()) 
    			logger.error("No Exchange directory for DXII data defined");
    			ret = false;
		} else {
			File edir = new File(exchangeDir);
			if (!edir.isDirectory()) {
				if (logger.isErrorEnabled()) 
    				logger.error("Exchange directory for DXII data does not exists: " + exchangeDir);
    				ret = false;
				}
		}
		if (!ret) return ret;

		boolean canMoveFile = false;

		searchDir = new File(exchangeDir);
		targetDir = new File(importDir.getPath());
		
		files = searchDir.listFiles(new ExtensionFilter(watchExtension,true));
		
		for (File fx : files) {
			if (shutdownFlag) break;
		
			logger.info("Processing DXII signal file " + fx.getName() + "...");
			// Both marker names append to the full signal name, e.g. "S1.sf_export_finished"
			// becomes "S1.sf_export_finished.elo_import_finished".
			errFile = new File(searchDir, fx.getName() + errExtension);
			doneFile = new File(searchDir, fx.getName() + addExtension);
			try {
				String stackName = null;
				stackName = fx.getName();
				// Stripping the watch extension gives the stack name, e.g. "S1.sf_export_finished"
				// gives "S1"; if no such directory exists, the text before the last dot is tried
				// instead.
				stackName = stackName.substring(0, stackName.length() - watchExtension.length());
				dirStack = new File(searchDir, stackName);
				
				if (!dirStack.isDirectory()) {
					stackName = fx.getName();
					stackName = stackName.substring(0, stackName.lastIndexOf("."));
					dirStack = new File(searchDir, stackName);
					if (!dirStack.isDirectory()) {
						throw new Exception("DXII Stack Directory not found: " + stackName);
					}
				}
				
				File exportFile = new File(dirStack, "Export.xml");
				// Polls once a second, at most 10 times (about 10 s), blocking this loop; an
				// interrupt during sleep lands in the catch below and marks the signal file as
				// failed.
				if (!exportFile.isFile()) {

					final int retryCount = 10;
					for (int wcount = 0; wcount < retryCount; wcount++) {

						Thread.sleep(1000);

						if (exportFile.isFile()) break;
					}

					if (!exportFile.isFile())
						throw new Exception("DXII Stack Export.xml is missing: " + stackName);
				}
				
				// Splitting comes before the rename, so a failed parse or transform leaves the
				// signal file marked with the error extension, not the done one.
				splitDXExportFile(exportFile,targetDir);

				if (copyExportFile) {
					// Provide the export file itself as "<STACK>_Export.dat" together with
					// a "<STACK>_Export.xml" metadata file that references the dat file
					File exportFileDst = new File(targetDir, dirStack.getName() + "_Export.dat" );
					File exportFileXml = new File(targetDir, dirStack.getName() + "_Export.xml" );
					copyFile(exportFile,exportFileDst);
					
					XMLMetaDocument metaDoc = new XMLMetaDocument();
					metaDoc.setDirect(true);
					File docFiles[] = new File[1];
					// Only the bare file name is stored, so the metadata points at the dat file in
					// the same target directory.
					docFiles[0] = new File(exportFileDst.getName());
					metaDoc.setDocFile(docFiles);
					metaDoc.setAltFileName(exportFileXml.getName());
					metaDoc.saveTo(exportFileXml);
				}
	
				try {
					// REPLACE_EXISTING overwrites a done file left from an earlier run; a failed
					// move is only logged, and the signal file keeps its watch extension.
					Files.move(fx.toPath(), doneFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception mex) {
					logger.error("Error moving " + fx.toString() + " to " + doneFile.toString(), mex);
				}
			} catch (Exception ex) {
				logger.error("Error while processing DXII signal file " + fx.getName() + ": ", ex);
				// mark the signal file as failed
				fx.renameTo(errFile);
			} 
		}
		
		// The move phase works on every done signal file in the exchange directory, including ones
		// from earlier runs, not only the files handled above.
		if (smoveDir != null && smoveDir.length() > 0) {
			moveDir = new File(smoveDir);
			
			if (!moveDir.isDirectory()) {
				if (!moveDir.mkdirs()) {
					logger.warn("Cannot create move directory: " + moveDir.getPath());
				} 
			}
			if (!moveDir.isDirectory()) {
				// Do not start move procedure because there is no move dir
				logger.error("Move directory does not exist or cannot be created. Cannot start move procedure.");
			} else {
				// first move stack directories
				files = searchDir.listFiles(new ExtensionFilter(addExtension,true));

				for(File fx: files) {
					// "<stack><watch extension><done extension>", as renamed by the import loop above
					String stackName = fx.getName().substring(0, fx.getName().length() - addExtension.length());
					// The watch extension is matched case-insensitively here, e.g.
					// "S1.sf_export_finished.elo_import_finished" gives "S1.sf_export_finished"
					// and then "S1"; otherwise the text after the last dot is dropped.
					if (stackName.toLowerCase().endsWith(watchExtension.toLowerCase())) stackName = stackName.substring(0, stackName.length() - watchExtension.length());
					else if (stackName.contains(".")) stackName = stackName.substring(0, stackName.lastIndexOf("."));
					File stackDir = new File(fx.getParent(),stackName);
					canMoveFile = false;
					if (stackDir.isDirectory()) {
						try {
							FileUtils.moveDirectoryToDirectory(stackDir, moveDir, true);
							canMoveFile = true;
						} catch (IOException ioex) {
							logger.error("Error moving stack dir " + stackDir.getName() + ": " ,ioex);
						}
					} else {
						logger.warn("Stack dir "  + stackDir.getName() + " not found");
					}
					// The signal file is moved only after its stack directory moved, so a missing
					// or unmovable stack leaves the done file here to be tried on the next run.
					if (canMoveFile) {
						try {
							FileUtils.moveFileToDirectory(fx, moveDir, true);
						} catch (IOException ioex) {
							logger.error("Error moving signal file " + ioex.toString() );
						}
					}
				}
				return ret;
			}
		}
		return ret;
		}		

	/**
	 * Parses Export.xml and, for each DOCUMENT under PROCESS, builds a new document holding the
	 * root element, the PROCESS element, ATTRIBUTES and that one DOCUMENT. It then transforms the
	 * result with docx.xsl from the config directory and writes it into targetDir. The parser is
	 * built once and reused through newDocument() for every split document.
	 */
	public void splitDXExportFile(File exportFile, File targetDir) throws Exception {

		Document xml = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// A system id containing ".dtd" is answered with an empty input, so a referenced DTD is
		// not loaded; null lets the parser resolve any other id the default way.
		db.setEntityResolver(new EntityResolver() {    
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				if (systemId.contains(".dtd")) {
					return new InputSource(new StringReader(""));
				} else {
					return null;
				}
			}
		});
		xml = db.parse(new FileInputStream(exportFile));
		Element stackElement = xml.getDocumentElement();
		Element attributesElement = null;
		Element processElement = null;

		// Only direct element children of the root are checked, by case-insensitive name; if a
		// name repeats, the last one wins.
		for (int i = 0; i < stackElement.getChildNodes().getLength(); i++) {
			if (stackElement.getChildNodes().item(i) instanceof Element) {
				Element ele = (Element) stackElement.getChildNodes().item(i);
				if (ele.getNodeName().compareToIgnoreCase("ATTRIBUTES") == 0) {
					attributesElement = ele;
				} else {
					if (ele.getNodeName().compareToIgnoreCase("PROCESS") == 0) {
						processElement = ele;
					}
				}
			}
		}
		
		NodeList nlDocuments = processElement.getChildNodes();
		for (int i = 0; i < nlDocuments.getLength(); i++) {
			// Text and comment nodes carry names like "#text", so they never match and are never
			// cast.
			if (nlDocuments.item(i).getNodeName().compareToIgnoreCase("DOCUMENT") == 0) {
				Element docElement = (Element) nlDocuments.item(i);
				String outputFileName = null;

				NodeList nlChildNodes = docElement.getChildNodes();
				for (int j = 0; j < nlChildNodes.getLength(); j++) {
					if (nlChildNodes.item(j) instanceof Element) {
						Element ele = (Element) nlChildNodes.item(j);
						// Each PAGE overwrites the name, so the last PAGE decides: a Path
						// "scan/0001.tif" gives "0001" (cut at the first dot) and then
						// "Document$0001.xml".
						if (ele.getNodeName().compareToIgnoreCase("PAGE") == 0) {
							outputFileName = new File(ele.getAttribute("Path")).getName();
							if (outputFileName.indexOf(".") != -1) {
								outputFileName = outputFileName.substring(0, outputFileName.indexOf("."));
							}
							outputFileName = "Document$" + outputFileName + ".xml";
						}
					}
				}
				Document splitXml = db.newDocument();
				// importNode with deep=false copies the element and its attributes but no
				// children, so root and PROCESS carry only the one DOCUMENT; PROCESS is appended
				// before ATTRIBUTES whatever the source order.
				Element newStackElement = (Element) splitXml.appendChild(splitXml.importNode(stackElement, false));
				Element newProcessElement = (Element) newStackElement.appendChild(splitXml.importNode(processElement, false));
				Element newAttributesElement = (Element) newStackElement.appendChild(splitXml.importNode(attributesElement, true));
				newProcessElement.appendChild(splitXml.importNode(docElement, true));

				DOMSource source = new DOMSource(splitXml);
				File xslFile = new File(ELOFtpGlobals.ConfigDir, "docx.xsl");
				File targetFile = new File(targetDir, outputFileName);
				// The transformed result is held fully in memory, then copied to the target file
				// in 4 KB chunks.
				ByteArrayOutputStream bos = XMLTransform.transform (xslFile, source);
				ByteArrayInputStream xmlStream = new ByteArrayInputStream (bos.toByteArray());

				FileOutputStream fos = new FileOutputStream(targetFile);
				byte[] buffer = new byte[4096];
				while (true) {
					int read= xmlStream.read (buffer, 0, buffer.length);
					// ByteArrayInputStream.read returns -1 once exhausted, which ends the copy.
					if (read <= 0) {
						break;
					}
					fos.write(buffer, 0, read);
				}
				bos.close();
				xmlStream.close();
				fos.close();
			} // if DOCUMENT
		} // for i
	}
}
