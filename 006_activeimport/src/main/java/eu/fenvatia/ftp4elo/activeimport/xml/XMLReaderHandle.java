package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.File;

import javax.xml.xpath.XPath;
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
	/**
	 * One XPath object per handle. JAXP XPath objects are not thread-safe, so one handle must not
	 * be queried from several threads at once.
	 */
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public XMLReaderHandle(File file, Document document) {
		this.file = file;
		this.document = document;
	}

	/** Parses the file (no DTDs, no external entities); throws when it is no XML. */
	public static XMLReaderHandle fromFile(File file) throws Exception {
		return new XMLReaderHandle(file, XMLUtils.newSafeBuilder().parse(file));
	}

	public Document getDocument() {
		return document;
	}

	public Node selectSingleNode(String expression) throws Exception {
		// Returns the first match in document order, or null when nothing matches. The expression
		// is compiled again on every call.
		return (Node) xpath.evaluate(expression, document, XPathConstants.NODE);
	}

	public NodeList selectNodes(String expression) throws Exception {
		return (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
	}

	@Override
	public File getFile() {
		return file;
	}

	/**
	 * Nothing to release here, because the whole DOM is already in memory after parsing.
	 */
	@Override
	public void close() {
	}
}
