/*
 * Imports the .eml files of one import directory: for each message it can collect all headers into
 * an XML meta document, extract attachments beside it, and move the message with its outputs into
 * its own folder. With folder creation on, everything is first written into a folder ending in
 * .tmp, which gets its final name only after the meta file is saved; a .importdir signal file can
 * then mark it. A file whose processing throws is renamed with an .err suffix, and the loop goes
 * on with the next file.
 */
package eu.fenvatia.ftp4elo.activeimport.eml;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMLImportAction extends ActionBase {
	
	protected Logger logger = LoggerFactory.getLogger(EMLImportAction.class);
	
	public void destroy() {
	}
	
	private XMLMetaDocument getXmlMetaDocument(File emlFile) throws FileNotFoundException, MessagingException, IOException {
	    XMLMetaDocument ret = new XMLMetaDocument();
		// The session is only used to parse the stored message, so it needs no authenticator.
		Properties props = System.getProperties();
		Session session = Session.getInstance(props, null);
		try (FileInputStream fis = new FileInputStream(emlFile)) {
			MimeMessage mimeMessage = new MimeMessage(session, fis);
			Enumeration allHeaders = mimeMessage.getAllHeaders();
			while (allHeaders.hasMoreElements()) {
				Header header = (Header)allHeaders.nextElement();
				ret.metadata().put(header.getName(), header.getValue());
			}
		}
		return ret;
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {

		boolean ret = false;
		
		String extensions = null;
		boolean extractAttachments = super.getBool(action, "extractattachments", false);
		boolean writeMetaFile = super.getBool(action, "writemetafile", true);
		boolean createDirectories = super.getBool(action, "createdirectories", false);
		boolean writeXmlSignalFiles = super.getBool(action, "writesignalfiles", false);

		if (extensions == null || extensions.length() == 0) {
			extensions = "*.eml";
		}
		File dir = new File(importDir.getPath());
		// Since extensions is never set from the action, the filter pattern is always *.eml.
		File[] files = dir.listFiles(new ExtensionFilter(extensions, true));
		for (File file : files) {
			try {
				XMLMetaDocument metaDoc = null;
				if (writeMetaFile) {
					metaDoc = getXmlMetaDocument(file);
				}
				File outputDir = file.getParentFile();
				File moveToDir = null;
				if (createDirectories) {
					String fn = file.getName();
					if (fn.contains(".")) {
						fn = fn.substring(0, fn.lastIndexOf("."));
					}
					// For "mail.a.eml" the final folder is "mail.a" and the working folder is
					// "mail.a.tmp", both beside the message.
					moveToDir = new File(file.getParent(), fn);
					outputDir = new File(file.getParent(), fn + ".tmp");
					outputDir.mkdir();
				}
				File xmlFile = new File(outputDir, file.getName() + ".xml");
				if (extractAttachments) {
					EMLReader emlReader = new EMLReader(file);
					int attIndex = 0; 
					for (EMLAttachment att : emlReader.attachments()) {
						// Attachments are numbered in reading order, e.g. "mail.a.eml_0", and
						// saveTo adds the extension.
						String attName = file.getName() + "_" + attIndex;
						File attFile = att.saveTo(outputDir, attName);
						if (metaDoc != null) {
							metaDoc.getLinkedFiles().add(attFile);
						}
						attIndex++;
					}
				}
				// the meta file is written while the folder still has its .tmp name, beside its attachments
				if (metaDoc != null) {
					metaDoc.saveTo(xmlFile);
				}
				if (moveToDir != null) {
					File moveToFile = new File(outputDir, file.getName());
					// The message moves into the working folder first, then the folder takes its
					// final name; outputDir is updated so the signal file below is named after the
					// final folder.
					file.renameTo(moveToFile);
					outputDir.renameTo(moveToDir);
					outputDir = moveToDir;
				}
				if (metaDoc != null && writeXmlSignalFiles && createDirectories) {
					File signalFile = new File(outputDir.getPath() + ".importdir");
					signalFile.createNewFile();
				}
			}
			catch (Exception ex) {
				// The new name ends in .err rather than .eml.
				File errFile = new File(file.getParentFile(), file.getName() + ".err");
				logger.error("Error while processing file " + file.getName() + ": ", ex);
				file.renameTo(errFile);
			}
		}
		
		return ret;
	}

}
