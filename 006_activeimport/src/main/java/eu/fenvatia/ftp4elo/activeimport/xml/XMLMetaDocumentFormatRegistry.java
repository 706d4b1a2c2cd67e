/*
 * Builds the available formats from the directory that holds the server configuration file. Each
 * .xmdf descriptor in its MetaDescriptors subfolder is parsed first. Then each .xsl file in the
 * config directory that no descriptor references becomes a bare XSL format named after the file.
 * fillFormats runs once from the constructor, and a null config file leaves the list empty.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XMLMetaDocumentFormatRegistry {
	/**
	 * getFormats returns this live collection, so changes made by callers are seen by the
	 * registry.
	 */
	private final XMLMetaDocumentFormatCollection formats = new XMLMetaDocumentFormatCollection();
	private File serverConfigFile;

	public XMLMetaDocumentFormatRegistry(File serverConfigFile) throws ParserConfigurationException, SAXException, IOException {
		this.serverConfigFile = serverConfigFile;
		fillFormats();
	}

	public XMLMetaDocumentFormatCollection getFormats() {
		return formats;
	}

	private void fillFormats() throws ParserConfigurationException, SAXException, IOException {
		formats.clear();
		if (serverConfigFile != null) {
			File configDir = serverConfigFile.getAbsoluteFile().getParentFile();
			File metaDescDir = new File(configDir, "MetaDescriptors");
			ArrayList<String> xslIndexList = new ArrayList<String>();
			if (metaDescDir.isDirectory()) {
				// listFiles returns null if the directory cannot be read; the loop then has nothing
				// to do.
				File[] descFileNames = metaDescDir.listFiles(new ExtensionFilter("*.xmdf", true));
				for(File fmtFile : descFileNames != null ? descFileNames : new File[0]) {
					// A malformed descriptor throws out of the constructor, so no registry is
					// created.
					XMLMetaDocumentFormat fmt = XMLMetaDocumentFormat.fromFile(fmtFile);
					formats.add(fmt);
					if (fmt.getXslFileName() != null && fmt.getXslFileName().length() > 0) {
						// Names are stored lower-cased and compared to lower-cased file names, so
						// "Invoice.XSL" in a descriptor hides "invoice.xsl" on disk.
						xslIndexList.add(fmt.getXslFileName().toLowerCase());
					}
				}
			}
			File[] xslFileNames = configDir == null ? null : configDir.listFiles(new ExtensionFilter("*.xsl", true));
			for (File xslFile : xslFileNames != null ? xslFileNames : new File[0]) {
				XMLMetaDocumentFormat fmt = new XMLMetaDocumentFormat();
				String xslLower = xslFile.getName().toLowerCase();
				if (!xslIndexList.contains(xslLower)) {
					fmt.setName(xslFile.getName());
					fmt.setType(XMLMetaFileDescriptorType.XSL);
					fmt.setXslFileName(xslFile.getName());
					formats.add(fmt);
				}
			}
		}
	}
}
