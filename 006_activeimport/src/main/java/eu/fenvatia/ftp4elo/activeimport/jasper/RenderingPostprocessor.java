/*
 * Applies an XSLT stylesheet found on the class path to XML held in memory and returns the
 * transformed bytes. Each call to process opens the stylesheet again, builds a new transformer and
 * reads the input through a namespace-aware SAX reader that does not load external entities or
 * DTDs.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Turns invoice XML into the XML a report template reads, with the XSLT found on the class path
 * under the given resource name plus ".xsl".
 */
public class RenderingPostprocessor {
	/**
	 * Base name of the stylesheet without extension; process appends ".xsl", so "invoice" loads
	 * "invoice.xsl" from the class loader root.
	 */
	protected String resourceName;

	public RenderingPostprocessor(String resourceName) {
		this.resourceName = resourceName;
	}

	public byte[] process(byte[] xml) throws Exception {
		String resource = resourceName + ".xsl";
		// getResourceAsStream returns null for a missing resource instead of throwing, hence the
		// explicit check; try-with-resources closes the stream after the transform.
		try (InputStream xsl = this.getClass().getClassLoader().getResourceAsStream(resource)) {
			if (xsl == null)
				throw new Exception("Stylesheet not found on the class path: " + resource);
			Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A new factory per call keeps the feature settings local; setFeature throws when the
			// parser does not recognise a feature, and the call then fails.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			// The SAXSource makes the transformer read the input with the configured reader rather
			// than its own default parser.
			t.transform(new SAXSource(reader, new InputSource(new ByteArrayInputStream(xml))), new StreamResult(bos));
			return bos.toByteArray();
		}
	}
}
