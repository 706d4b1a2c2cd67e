/*
 * Applies an XSL stylesheet file to a meta document and buffers the whole output in memory. The
 * document can be given as a file or as an already parsed DOM. The two convenience overloads only
 * wrap their input as a Source and hand it to the third. Each call of the third builds a fresh
 * factory and transformer, so no compiled stylesheet is kept between calls.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Runs an XSL stylesheet over a meta file and returns the result in memory.
 */
public class XMLTransform {

	public static ByteArrayOutputStream transform(File xslFile, File xmlFile) throws Exception {
		return transform(xslFile, new StreamSource(xmlFile));
	}

	public static ByteArrayOutputStream transform(File xslFile, Document document) throws Exception {
		return transform(xslFile, new DOMSource(document));
	}

	public static ByteArrayOutputStream transform(File xslFile, Source source) throws Exception {
		TransformerFactory tf = TransformerFactory.newInstance();
		// The attribute is set before newTransformer, so compiling the stylesheet already runs
		// under it and so does the transformer made from it.
		tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		Transformer transformer = tf.newTransformer(new StreamSource(xslFile));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		transformer.transform(source, new StreamResult(bos));
		return bos;
	}
}
