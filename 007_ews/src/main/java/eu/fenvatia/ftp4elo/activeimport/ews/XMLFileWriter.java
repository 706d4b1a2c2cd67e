/*
 * Saves a metadata map, with optional document and attachment file references, as an XML file
 * through XMLMetaDocument.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;
import java.util.HashMap;

public class XMLFileWriter {

	public static void writeXml(HashMap<String, Object> metadata, File outputFile) throws Exception {
		// Metadata only; no document or attachment files are attached.
		writeXml(metadata, outputFile, null, null);
	}

	public static void writeXml(HashMap<String, Object> metadata, File outputFile, File docFile, File[] attFiles) throws Exception {
		XMLMetaDocument md = new XMLMetaDocument();
		md.setMetadata(metadata);
		// A null docFile or attFiles leaves that part unset on the document.
		if (docFile != null) {
			md.setDocFile(new File[] { docFile });
		}
		if (attFiles != null) {
			md.setAttFile(attFiles);
		}
		md.saveTo(outputFile);
	}
}
