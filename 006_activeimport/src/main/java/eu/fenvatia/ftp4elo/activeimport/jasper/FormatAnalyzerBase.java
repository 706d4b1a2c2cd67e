/*
 * Common base for the invoice format analyzers. It holds a DocumentBuilderFactory built once when
 * the class loads and an XPath that is created lazily. All subclasses share both through static
 * fields. Subclasses implement getInvoiceFormat to classify raw XML bytes.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

public abstract class FormatAnalyzerBase {
	protected final static String SAXON_OBJECT_MODEL_URI = "http://saxon.sf.net/jaxp/xpath/om";
	/**
	 * Built once when the class loads and shared by all analyzers, so the feature settings below
	 * apply to every parse.
	 */
	protected static DocumentBuilderFactory DBF = createDocumentBuilderFactory();

	protected static XPathFactory XPF;
	protected static XPath XPath;

	private static DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// invoice XML is untrusted input, so external entities and DTDs are not resolved
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		dbf.setXIncludeAware(false);
		return dbf;
	}

	/**
	 * Created on first call: a Saxon factory is preferred through its object model URI, with the
	 * platform default used when none is available; later calls reuse the same instance.
	 */
	protected static XPath getXPath() {
		if (FormatAnalyzerBase.XPath == null) {
			try {
				XPF = XPathFactory.newInstance(SAXON_OBJECT_MODEL_URI);
			} catch (XPathFactoryConfigurationException e) {
				XPF = XPathFactory.newInstance();
			}
			XPath = XPF.newXPath();
		}
		return XPath;
	}

	public abstract InvoiceFormat getInvoiceFormat(byte[] xmlData) throws Exception;

}
