/*
 * Manual check that parses one fixed local XML file into meta documents and prints how many tables
 * the first one has.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.tests;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TestXMLDoc {

	public static void main(String[] args) throws FileNotFoundException, SAXException, ParserConfigurationException, IOException, Exception {
		XMLMetaDocument[] docs = XMLMetaDocument.fromXmlFile(new File("c:/temp/00002546-81d8-4a60-95e5-a624b84f1d76.xml"));
		// Throws if the file yields no documents, because index 0 is read without a check.
		XMLMetaDocument doc = docs[0];
		System.out.println(doc.tables().size());
	}
}
