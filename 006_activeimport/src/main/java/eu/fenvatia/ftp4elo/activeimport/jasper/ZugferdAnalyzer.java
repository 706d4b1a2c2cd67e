/*
 * Finds out whether invoice bytes hold ZUGFeRD 1.0 or 2.0 XML, given directly or embedded in a
 * PDF, and fills an InvoiceFormat with version, format type, profile, title and renderer. For a
 * PDF, ZugferdXMLExtractor pulls out the embedded files and each one is tried in turn; the first
 * that passes every check wins. Three XPath expressions are compiled once when the class loads and
 * read the guideline ID of both versions and the 1.0 document number.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public class ZugferdAnalyzer extends FormatAnalyzerBase {

	private static XPathExpression ZUGFERD_TYPE_XPATH;
	private static XPathExpression ZUGFERD2_TYPE_XPATH;
	private static XPathExpression ZUGFERD_DOCUMENT_NUMBER_XPATH;

	static {
		XPath xpath = getXPath();
		// A compile failure aborts class initialization, so the analyzer cannot be used at all.
		try {
			ZUGFERD_TYPE_XPATH = xpath.compile("/*:CrossIndustryDocument/*:SpecifiedExchangedDocumentContext/*:GuidelineSpecifiedDocumentContextParameter/*:ID");
			ZUGFERD2_TYPE_XPATH = xpath.compile("/*:CrossIndustryInvoice/*:ExchangedDocumentContext/*:GuidelineSpecifiedDocumentContextParameter/*:ID");
			ZUGFERD_DOCUMENT_NUMBER_XPATH = xpath.compile("/*:CrossIndustryDocument/*:HeaderExchangedDocument/*:ID");
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Unable to compile XPath expression for determining the type of ZUGFeRD or number of ZUGFeRD document");
		}
	}

	@Override
	public InvoiceFormat getInvoiceFormat(byte[] xml) throws Exception {
		InvoiceFormat zMetadata = new InvoiceFormat();

		HashMap<String, byte[]> mapInvoiceData = new HashMap<String, byte[]>();
		boolean isPDF = false;
		// Only the first three bytes are compared, so the input must be at least three bytes long;
		// anything not starting with "%PD" is taken as bare XML under a single map key.
		if ((xml[0] == '%') && (xml[1] == 'P') && (xml[2] == 'D')) {
			// This is a PDF container file
			mapInvoiceData = ZugferdXMLExtractor.extractXmlDataFromPDF(xml);
			isPDF = true;
		} else
			mapInvoiceData.put("zugferd.xml", xml);

		// HashMap iteration order is unspecified, so with several attachments the one tried first
		// is not fixed.
		for (Map.Entry<String, byte[]> entry : mapInvoiceData.entrySet()) {
			try {
				Document doc = DBF.newDocumentBuilder().parse(new ByteArrayInputStream(entry.getValue()));
				String zugferdType = (String) ZUGFERD_TYPE_XPATH.evaluate(doc, XPathConstants.STRING);
				// An empty 1.0 ID falls back to the 2.0 path; if that is empty too, the
				// ZugferdException below ends the whole search instead of moving on to the next
				// attachment.
				if (zugferdType == null || zugferdType.length() == 0) {
					zugferdType = (String) ZUGFERD2_TYPE_XPATH.evaluate(doc, XPathConstants.STRING);
					if (zugferdType != null && zugferdType.length() != 0) {
						zMetadata.setVersion("2.0");
						zMetadata.setFormatType(InvoiceFormatType.ZUGFeRD2);
					}
					else
						throw new ZugferdException("Not a valid ZugFerd format");
				}
				else {
					zMetadata.setVersion("1.0");
					zMetadata.setFormatType(InvoiceFormatType.ZUGFeRD);
				}
	
				// Matching is case-sensitive and runs in this order, so an ID containing both
				// "basic" and "extended" yields BASIC.
				if (zugferdType.contains("basic")) {
					zMetadata.setProfile("BASIC");
				} else if (zugferdType.contains("comfort")) {
					zMetadata.setProfile("COMFORT");
				} else if (zugferdType.contains("extended")) {
					zMetadata.setProfile("EXTENDED");
				} else {
					throw new Exception("XML contains no valid ZUGFeRD profile");
				}
	
				String documentNumber = (String) ZUGFERD_DOCUMENT_NUMBER_XPATH.evaluate(doc, XPathConstants.STRING);
				if (documentNumber != null) {
					zMetadata.setTitle("Invoice: " + documentNumber);
				} else {
					throw new ZugferdException("XML contains no valid invoice number");
				}
	
				zMetadata.setRenderer(new ZugferdRenderer());
				zMetadata.setPdf(isPDF);
				if (isPDF)
					zMetadata.setXmlData(entry.getValue());
			} catch(Exception ex) {
				// Only ZugferdException propagates; parse errors or an unknown profile reset the
				// result and move on to the next entry, so an empty InvoiceFormat comes back when
				// none succeeds.
				if (ex instanceof ZugferdException) {
					throw(ex);
				} else {
					zMetadata = new InvoiceFormat();
					continue;
				}
			}
			break;
		}
		return zMetadata;
	}

}
