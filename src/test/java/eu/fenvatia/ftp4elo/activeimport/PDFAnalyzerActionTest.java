/*
 * Builds small PDFs with PDFBox and runs the PDFAnalyzerAction import over them, checking how the
 * pattern file cuts a multi-page print into documents with metadata and where pages without a
 * match end up. The helper pdf draws text lines at given positions, invoice supplies the lines of
 * one invoice page, and pages counts the pages of a result. The first test drives a full import
 * through XMLImportHome and then inspects the SpoolOutput, SpoolError, SpoolArchive and SpoolTemp
 * folders; the second checks that PDFFulltextFilter hands back only the page asked for.
 */
package eu.fenvatia.ftp4elo.activeimport;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.meta;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.filters.FulltextPage;
import eu.fenvatia.ftp4elo.activeimport.filters.PDFFulltextFilter;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

/**
 * PDFAnalyzerAction (COLD) with the shipped pattern file res/conf/cold-patterns.xml; the text
 * positions come from the pdftoxml.exe stand-in (stubs/bin on the PATH).
 */
public class PDFAnalyzerActionTest {

	/**
	 * A fresh folder per test, removed afterwards, so the folder listings asserted below only ever
	 * contain files of the running test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A PDF with one A4 page per entry; each line is "x;top;text" (points from the top left). */
	static File pdf(File dir, String name, String[]... pages) throws Exception {
		// Each varargs entry becomes one page, so an empty array still yields a blank page.
		File f = new File(dir, name);
		try (PDDocument doc = new PDDocument()) {
			for (String[] lines : pages) {
				PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
				doc.addPage(page);
				PDPageContentStream cs = new PDPageContentStream(doc, page);
				cs.setFont(PDType1Font.HELVETICA, 12);
				for (String line : lines) {
					// The limit of 3 keeps any further semicolons inside the drawn text instead of
					// splitting it again.
					String[] p = line.split(";", 3);
					cs.beginText();
					// PDF coordinates start at the bottom left, so the top offset is turned around
					// against the A4 height of 842 points and moved 10 points lower; for top 50
					// the baseline sits at 842 - 50 - 10 = 782.
					cs.moveTextPositionByAmount(Float.parseFloat(p[0]), 842 - Float.parseFloat(p[1]) - 10);
					cs.drawString(p[2]);
					cs.endText();
				}
				// The content stream must be closed before the next page is started or the
				// document is saved, or its drawing is not written out.
				cs.close();
			}
			doc.save(f);
		}
		return f;
	}

	/**
	 * Header lines sit at fixed positions, and the address lines run down from top 135 in 14-point
	 * steps: the third line lands at 135 + 14 * 2 = 163.
	 */
	static String[] invoice(String no, String... address) {
		String[] head = { "50;50;ACME Supplies Ltd", "400;50;INVOICE", "400;70;Invoice No: " + no, "400;85;Date: 12.03.2024" };
		// The copy is padded with nulls that the loop below overwrites with the address lines.
		String[] ret = Arrays.copyOf(head, head.length + address.length);
		for (int i = 0; i < address.length; i++)
			ret[head.length + i] = "50;" + (135 + 14 * i) + ";" + address[i];
		return ret;
	}

	@Test
	public void splitsInvoicesByPatternFileAndSendsUnknownPagesToError() throws Exception {
		File in = tmp.newFolder("cold");
		// Page 1 is invoice 1001, page 2 a follow-up page without the INVOICE line, page 3 invoice
		// 1002, and page 4 has INVOICE and the date but no invoice number.
		File src = pdf(in, "print.pdf", invoice("1001", "Erika Mustermann", "Hauptstrasse 5", "10115 Berlin"),
				new String[] { "50;50;ACME Supplies Ltd", "50;300;Total 150.00" }, invoice("1002", "Max Muster", "Ringweg 7", "80331 Muenchen"),
				new String[] { "400;50;INVOICE", "400;85;Date: 12.03.2024" });
		// A second input file whose text matches no invoice line at all.
		pdf(in, "letter.pdf", new String[] { "50;50;Dear customer" });
		// The archive subfolder is named by the source file's modification month, so it is
		// computed from that timestamp rather than from the current date.
		String month = new SimpleDateFormat("yyyy-MM").format(new Date(src.lastModified()));
		String patterns = new File(System.getProperty("user.dir"), "res/conf/cold-patterns.xml").getAbsolutePath();
		new XMLImportHome(tmp.newFolder("home"), importDir("cold", in, "eu.fenvatia.ftp4elo.activeimport.PDFAnalyzerAction",
				"<patternfile>" + patterns + "</patternfile><unclippages>true</unclippages><clippages>true</clippages>"
						+ "<exportmetadata>true</exportmetadata>")).run(2);

		File out = new File(in, "SpoolOutput");
		String[] names = out.list();
		Arrays.sort(names);
		// Output names carry the number of the page each document starts on: 0001 spans pages 1
		// and 2, 0003 is page 3, and each PDF gets a .xml metadata file beside it.
		assertArrayEquals(new String[] { "print_0001.pdf", "print_0001.pdf.xml", "print_0003.pdf", "print_0003.pdf.xml" }, names);
		// The follow-up page without the INVOICE line is appended to the invoice before it.
		assertEquals(2, pages(new File(out, "print_0001.pdf")));
		assertEquals(1, pages(new File(out, "print_0003.pdf")));
		XMLMetaDocument first = meta(new File(out, "print_0001.pdf.xml"));
		assertEquals("Invoice", first.getMetaKey("DocType.Name"));
		assertEquals("1001", first.getMetaKey("InvoiceNo"));
		assertEquals("12.03.2024", first.getMetaKey("InvoiceDate"));
		// The three address lines are split into street, zip code and city.
		assertEquals("Hauptstrasse 5|10115|Berlin", first.getMetaKey("Recipient.Street") + "|" + first.getMetaKey("Recipient.ZipCode")
				+ "|" + first.getMetaKey("Recipient.City"));
		assertEquals("1002", meta(new File(out, "print_0003.pdf.xml")).getMetaKey("InvoiceNo"));

		// a page with the trigger but without its required InvoiceNo stands alone, not with 1002
		String[] errors = new File(in, "SpoolError").list();
		Arrays.sort(errors);
		// Error files are named by start page as well; letter_0001 holds the whole unmatched file.
		assertArrayEquals(new String[] { "letter_0001.pdf", "print_0004.pdf" }, errors);
		// After the run the source is archived whole and no temporary files are left.
		assertTrue(new File(in, "SpoolArchive/" + month + "/print.pdf").isFile());
		assertEquals(0, new File(in, "SpoolTemp").list().length);
	}

	@Test
	public void pdfBoxFilterReadsTheAskedPage() throws Exception {
		// Two pages with one line each; asking for (1, 1) must return a single page whose index is
		// 1.
		PDFFulltextFilter filter = new PDFFulltextFilter(pdf(tmp.getRoot(), "two.pdf", new String[] { "50;50;first" }, new String[] { "50;50;second" }));
		try {
			FulltextPage[] pages = filter.getFulltext(1, 1);
			assertEquals(1, pages.length);
			assertEquals(1, pages[0].getPageIndex());
		} finally {
			// Closing in finally releases the PDF even when an assertion fails.
			filter.close();
		}
	}

	/**
	 * Loads the whole document only to count its pages; try-with-resources closes it again.
	 */
	static int pages(File pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getNumberOfPages();
		}
	}
}
