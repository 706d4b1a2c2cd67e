/*
 * Tests InvoiceFormat.detectFormat and the renderers it returns on e-invoice XML, given either raw
 * (ebInterface) or embedded in a PDF (ZUGFeRD and ZUGFeRD2). pdfWithEmbedded builds the PDF input
 * with Apache PDFBox, and pdfText extracts the text of the rendered output. The tests check format
 * type, version and title, and that key values appear in the rendered PDF.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Test;

/** The analyzers' "*:" paths need Saxon's XPath, found by the system property its README names. */
public class InvoiceFormatTest {

	static {
		// Runs once when the class loads, before any test. It registers Saxon's XPathFactoryImpl
		// for the Saxon object-model URI, so a JAXP lookup for that model finds it.
		System.setProperty("javax.xml.xpath.XPathFactory:http://saxon.sf.net/jaxp/xpath/om", "net.sf.saxon.xpath.XPathFactoryImpl");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static byte[] pdfWithEmbedded(String name, String xml) throws Exception {
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage());
		PDComplexFileSpecification fs = new PDComplexFileSpecification();
		fs.setFile(name);
		PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		fs.setEmbeddedFile(ef);
		PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
		Map<String, Object> names = new HashMap<>();
		names.put(name, fs);
		tree.setNames((Map) names);
		PDDocumentNameDictionary nd = new PDDocumentNameDictionary(doc.getDocumentCatalog());
		nd.setEmbeddedFiles(tree);
		// The name dictionary is attached to the catalog so the embedded-file tree is reachable in
		// the saved PDF.
		doc.getDocumentCatalog().setNames(nd);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		doc.close();
		return out.toByteArray();
	}

	@Test
	public void detectsZugferdInPdfAndEbInterface() throws Exception {
		String zugferd = "<rsm:CrossIndustryDocument xmlns:rsm=\"urn:ferd:CrossIndustryDocument:invoice:1p0\""
				+ " xmlns:ram=\"urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:12\">"
				+ "<rsm:SpecifiedExchangedDocumentContext><ram:GuidelineSpecifiedDocumentContextParameter>"
				+ "<ram:ID>urn:ferd:CrossIndustryDocument:invoice:1p0:comfort</ram:ID></ram:GuidelineSpecifiedDocumentContextParameter>"
				+ "</rsm:SpecifiedExchangedDocumentContext><rsm:HeaderExchangedDocument><ram:ID>RE-4711</ram:ID></rsm:HeaderExchangedDocument>"
				+ "</rsm:CrossIndustryDocument>";
		// A ZUGFeRD 1 comfort profile embedded as ZUGFeRD-invoice.xml must give type ZUGFeRD and
		// isPdf true. Its title must carry the invoice id RE-4711.
		InvoiceFormat zf = InvoiceFormat.detectFormat(pdfWithEmbedded("ZUGFeRD-invoice.xml", zugferd));
		assertEquals(InvoiceFormatType.ZUGFeRD, zf.getFormatType());
		assertTrue(zf.isPdf());
		assertTrue(zf.getTitle(), zf.getTitle().contains("RE-4711"));

		String eb = "<eb:Invoice xmlns:eb=\"http://www.ebinterface.at/schema/4p3/\"><eb:InvoiceNumber>EB-1</eb:InvoiceNumber></eb:Invoice>";
		// Plain XML bytes: the ebInterface namespace ending in 4p3 is reported as version 4.3.
		InvoiceFormat ef = InvoiceFormat.detectFormat(eb.getBytes(StandardCharsets.UTF_8));
		assertEquals(InvoiceFormatType.EBInterface, ef.getFormatType());
		assertEquals("4.3", ef.getVersion());
	}

	@Test
	public void rendersEbInterfaceAndZugferdInPdfToPdf() throws Exception {
		// This time the XML uses an unprefixed default namespace. The rendered text must show the
		// invoice number EB-42 and the gross total 120.00.
		String eb = "<Invoice xmlns=\"http://www.ebinterface.at/schema/4p3/\" InvoiceCurrency=\"EUR\"><InvoiceNumber>EB-42</InvoiceNumber>"
				+ "<InvoiceDate>2024-05-02</InvoiceDate><Biller><Address><Name>Biller GmbH</Name></Address></Biller>"
				+ "<InvoiceRecipient><Address><Name>Kunde AG</Name></Address></InvoiceRecipient><Details><ItemList><ListLineItem>"
				+ "<Description>Beratung</Description><Quantity Unit=\"HUR\">2</Quantity><UnitPrice>50.00</UnitPrice>"
				+ "<LineItemAmount>100.00</LineItemAmount></ListLineItem></ItemList></Details><TotalGrossAmount>120.00</TotalGrossAmount></Invoice>";
		InvoiceFormat ef = InvoiceFormat.detectFormat(eb.getBytes(StandardCharsets.UTF_8));
		String text = pdfText(ef.getRenderer().render(eb.getBytes(StandardCharsets.UTF_8)));
		assertTrue(text, text.contains("EB-42") && text.contains("120.00"));

		String zugferd = "<rsm:CrossIndustryInvoice xmlns:rsm=\"urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100\""
				+ " xmlns:ram=\"urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100\">"
				+ "<rsm:ExchangedDocumentContext><ram:GuidelineSpecifiedDocumentContextParameter>"
				+ "<ram:ID>urn:cen.eu:en16931:2017#conformant#urn:zugferd.de:2p1:extended</ram:ID></ram:GuidelineSpecifiedDocumentContextParameter>"
				+ "</rsm:ExchangedDocumentContext><rsm:ExchangedDocument><ram:ID>ZF-2024-7</ram:ID></rsm:ExchangedDocument>"
				+ "<rsm:SupplyChainTradeTransaction><ram:IncludedSupplyChainTradeLineItem><ram:SpecifiedTradeProduct><ram:Name>Wartung</ram:Name>"
				+ "</ram:SpecifiedTradeProduct><ram:SpecifiedLineTradeSettlement><ram:SpecifiedTradeSettlementLineMonetarySummation>"
				+ "<ram:LineTotalAmount>200.00</ram:LineTotalAmount></ram:SpecifiedTradeSettlementLineMonetarySummation></ram:SpecifiedLineTradeSettlement>"
				+ "</ram:IncludedSupplyChainTradeLineItem><ram:ApplicableHeaderTradeSettlement><ram:SpecifiedTradeSettlementHeaderMonetarySummation>"
				+ "<ram:GrandTotalAmount>238.00</ram:GrandTotalAmount></ram:SpecifiedTradeSettlementHeaderMonetarySummation>"
				+ "</ram:ApplicableHeaderTradeSettlement></rsm:SupplyChainTradeTransaction></rsm:CrossIndustryInvoice>";
		// A CII document with an EN 16931 guideline id, embedded as factur-x.xml, is typed
		// ZUGFeRD2. render is given getXmlData() rather than the PDF bytes.
		InvoiceFormat zf = InvoiceFormat.detectFormat(pdfWithEmbedded("factur-x.xml", zugferd));
		assertEquals(InvoiceFormatType.ZUGFeRD2, zf.getFormatType());
		text = pdfText(zf.getRenderer().render(zf.getXmlData()));
		assertTrue(text, text.contains("ZF-2024-7") && text.contains("238.00"));
	}

	private static String pdfText(byte[] pdf) throws Exception {
		// Loads the rendered bytes and returns the text of all pages. try-with-resources closes
		// the document.
		try (PDDocument doc = PDDocument.load(new ByteArrayInputStream(pdf))) {
			return new PDFTextStripper().getText(doc);
		}
	}
}
