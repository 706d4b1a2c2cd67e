/*
 * Parses INI content with ini4j and turns it into an XMLMetaDocument whose metadata map holds the
 * key values. The String and File overloads open a stream and delegate down to the two-argument
 * method, which does all the work. With a format description, only the listed section/key pairs
 * are copied under their target field names. Without one, every key of every section is copied
 * under a "section.key" name.
 */
package eu.fenvatia.ftp4elo.activeimport.ini;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocumentFormat;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocumentFormatProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * Convert INI Files to XML Meta Documents
 */
public class INIConverter {

	public static XMLMetaDocument convertToXMLDocument(String fileName) throws IOException, FileNotFoundException {
		return convertToXMLDocument(new File(fileName));
	}

	public static XMLMetaDocument convertToXMLDocument(File file) throws IOException, FileNotFoundException {
		FileInputStream fis = null;
		try {
			// The stream opened here is closed in finally even when parsing throws; the
			// InputStream overloads leave closing to their caller.
			fis = new FileInputStream(file);
			return convertToXMLDocument(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	public static XMLMetaDocument convertToXMLDocument(InputStream is) throws IOException {
		return convertToXMLDocument(is, null);
	}

	public static XMLMetaDocument convertToXMLDocument(InputStream is, XMLMetaDocumentFormat xmlFormat)
			throws IOException {
		Ini ini = new Ini();
		// Keys before any section header are kept in a section named Global, so they can be looked
		// up or prefixed like any other section.
		ini.getConfig().setUnnamedSection(true);
		ini.getConfig().setGlobalSection(true);
		ini.getConfig().setGlobalSectionName("Global");

		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
		XMLMetaDocument doc = new XMLMetaDocument();

		// search for BOM
		reader.mark(4);
		// Reads one char to drop a leading byte order mark; mark(4) lets the reader reset so that
		// a normal first character is not lost.
		char bom = (char) reader.read();
		if ('\ufeff' != bom) {
			reader.reset(); // Not the BOM. Reset to the beginning.
		}
		ini.load(reader);

		if (xmlFormat != null) {
			ArrayList<String> missingKeysList = new ArrayList<String>();
			// Every property is looked up, and a missing value is only recorded when the property
			// is required.
			for (XMLMetaDocumentFormatProperty prop : xmlFormat.getProperties()) {
				String val = ini.get(prop.getSection(), prop.getName());
				if (val != null) {
					doc.metadata().put(prop.getField(), val);
				} else {
					if (prop.isRequired()) {
						missingKeysList.add(prop.getSection() + " / " + prop.getName());
					}
				}
			}
			// Any missing required key fails the whole conversion with an IOException instead of
			// returning a partial document.
			if (missingKeysList.size() > 0) {
				throw new IOException("Error while converting INI file. Keys are missing");
			}

		} else {
			// prefix every key with its section name
			for (Map.Entry<String, Profile.Section> entry : ini.entrySet()) {
				// e.g. a section [Invoice] holding number=42 yields the metadata entry
				// Invoice.number = 42.
				String prefix = entry.getValue().getName() + ".";
				for (Map.Entry<String, String> valEntry : entry.getValue().entrySet()) {
					String name = prefix + valEntry.getKey();
					doc.metadata().put(name, valEntry.getValue());
				}
			}
		}
		return doc;
	}

}
