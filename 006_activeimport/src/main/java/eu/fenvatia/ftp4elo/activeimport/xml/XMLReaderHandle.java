package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A meta file read as an XML document, queried with XPath.
 */
public class XMLReaderHandle implements IMetaFileReaderHandle {
	private final File file;
	private final Document document;

	public XMLReaderHandle(File file, Document document) {
		this.file = file;
		this.document = document;
	}

	/** Parses the file (no DTDs, no external entities); throws when it is no XML. */
	public static XMLReaderHandle fromFile(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		return new XMLReaderHandle(file, dbf.newDocumentBuilder().parse(file));
	}

	public Document getDocument() {
		return document;
	}

	public Node selectSingleNode(String xpath) throws Exception {
		return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
	}

	public NodeList selectNodes(String xpath) throws Exception {
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public void close() {
	}
}
