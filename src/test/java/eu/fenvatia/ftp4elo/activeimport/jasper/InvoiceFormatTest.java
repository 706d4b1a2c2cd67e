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
import org.junit.Test;

/** The analyzers' "*:" paths need Saxon's XPath, found by the system property its README names. */
public class InvoiceFormatTest {

	static {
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
		InvoiceFormat zf = InvoiceFormat.detectFormat(pdfWithEmbedded("ZUGFeRD-invoice.xml", zugferd));
		assertEquals(InvoiceFormatType.ZUGFeRD, zf.getFormatType());
		assertTrue(zf.isPdf());
		assertTrue(zf.getTitle(), zf.getTitle().contains("RE-4711"));

		String eb = "<eb:Invoice xmlns:eb=\"http://www.ebinterface.at/schema/4p3/\"><eb:InvoiceNumber>EB-1</eb:InvoiceNumber></eb:Invoice>";
		InvoiceFormat ef = InvoiceFormat.detectFormat(eb.getBytes(StandardCharsets.UTF_8));
		assertEquals(InvoiceFormatType.EBInterface, ef.getFormatType());
		assertEquals("4.3", ef.getVersion());
	}
}
