/*
 * Maps an INI-style ESW file, read with ini4j, onto an XMLMetaDocument. The String and File
 * overloads open a stream and pass it to the InputStream overload, and the File overload closes
 * that stream. In the GENERAL section the keys SHORTDESC, DOCTYPE and DOCDATEISO are matched
 * case-insensitively and fill the short name, mask id and external date. Each section whose name
 * starts with KEY adds one meta key from KEYKEY and KEYTEXT, and a MEMO section supplies numbered
 * memo lines.
 */
package eu.fenvatia.ftp4elo.activeimport.esw;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class ESWConverter {

	public static XMLMetaDocument convertToXMLDocument(String fileName) throws IOException, FileNotFoundException {
		return convertToXMLDocument(new File(fileName));
	}
	
	public static XMLMetaDocument convertToXMLDocument(File file) throws IOException, FileNotFoundException {
		    FileInputStream fis = null;
		    try {
			    fis = new FileInputStream(file);
			    return convertToXMLDocument(fis);
		    }
		    finally {
		    	if (fis != null) {
		    		fis.close();
		    	}
		    }
	}
	
	public static XMLMetaDocument convertToXMLDocument(InputStream is) throws IOException {
		Ini ini = new Ini();
		XMLMetaDocument doc = new XMLMetaDocument();
		ini.load(is);		
		doc.setDirect(true);
		// Read GENERAL section
		Profile.Section section = ini.get("GENERAL");
		Set<Map.Entry<String, String>> entrySet = section.entrySet();
		for(Map.Entry<String, String> entry : entrySet) {
			String keyName = entry.getKey();
			if (keyName.compareToIgnoreCase("SHORTDESC") == 0) {
				doc.setShortName(entry.getValue());
			}
			else if (keyName.compareToIgnoreCase("DOCTYPE") == 0) {
				doc.setMaskId(entry.getValue());				
			}
			else if (keyName.compareToIgnoreCase("DOCDATEISO") == 0) {
				doc.setExternalDate(entry.getValue());
			}
		}
		// Read KEY and MEMO sections
		Set<Map.Entry<String, Profile.Section>> entrySet1 = ini.entrySet();
		for(Map.Entry<String, Profile.Section> entry : entrySet1) {
			String sectionName = entry.getKey();
			section = entry.getValue();
			// The KEY prefix match is case-sensitive, unlike the MEMO match below, and every such
			// section is read.
			if (sectionName.startsWith("KEY")) {
				String keyName = section.get("KEYKEY");
				String keyVal = section.get("KEYTEXT");
				doc.setMetaKey(keyName, keyVal);
			}
			else if (sectionName.startsWith("NOTE")) {
				// NOTE sections are ignored
			}
			else if (sectionName.compareToIgnoreCase("MEMO") == 0) {
				int idx = 1;
				StringBuilder sb = new StringBuilder();
				do {
					String line = section.get(Integer.toString(idx));
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					if (line == null) {
						break;
					}
					else {
						sb.append(line);
						idx++;
					}
				} while(true);
				doc.setMemoText(sb.toString());
			}
		}
		return doc;
	}

	/**
	 * For command-line use: the first argument is the ESW file and the second is the XML file to
	 * write.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length >= 2) {
			File eswFile = new File(args[0]);
			File xmlFile = new File(args[1]);	
	    	XMLMetaDocument metaDoc = convertToXMLDocument(eswFile);
	    	metaDoc.saveTo(xmlFile);
		}
		else {
			System.out.println("Usage: INIConvertAction inFile outFile");
		}
	}
}
