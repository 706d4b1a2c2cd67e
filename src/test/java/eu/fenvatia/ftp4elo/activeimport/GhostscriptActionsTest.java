/*
 * Runs PS2PDFAction and PDF2TIFAction, each in its own import dir, through XMLImportHome, then
 * checks the files Ghostscript leaves behind. A two-page PostScript file becomes a two-page PDF
 * containing the text. That PDF then becomes a TIFF holding two images. PDFBox and ImageIO read
 * the results.
 */
package eu.fenvatia.ftp4elo.activeimport;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;

/** PS2PDFAction and PDF2TIFAction through their import dirs, with Debian's Ghostscript. */
public class GhostscriptActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void postScriptBecomesPdfAndPdfBecomesMultiPageTiff() throws Exception {
		File ps = tmp.newFolder("ps"), tif = tmp.newFolder("tif");
		// Two showpage operators give two pages, and the text is searched for in the resulting
		// PDF.
		write(ps, "note.ps", "%!PS\n/Helvetica findfont 20 scalefont setfont\n72 700 moveto (Hello Ghostscript) show showpage\n"
				+ "72 700 moveto (Second page) show showpage\n");
		// The first home also has an empty pdf2tif dir; PS2PDFAction replaces note.ps with
		// note.pdf in the same folder.
		new XMLImportHome(tmp.newFolder("home"), importDir("ps2pdf", ps, "eu.fenvatia.ftp4elo.activeimport.PS2PDFAction", "")
				+ importDir("pdf2tif", tif, "eu.fenvatia.ftp4elo.activeimport.PDF2TIFAction", "<delete>true</delete>")).run(2);

		File pdf = new File(ps, "note.pdf");
		assertFalse(new File(ps, "note.ps").exists());
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(2, doc.getNumberOfPages());
			assertTrue(new PDFTextStripper().getText(doc).contains("Hello Ghostscript"));
		}

		// Moves the PDF into the tif folder so that a second home containing only pdf2tif converts
		// it; delete set to true removes the source PDF.
		assertTrue(pdf.renameTo(new File(tif, "note.pdf")));
		new XMLImportHome(tmp.newFolder("home2"), importDir("pdf2tif", tif, "eu.fenvatia.ftp4elo.activeimport.PDF2TIFAction",
				"<delete>true</delete>")).run(2);
		assertFalse(new File(tif, "note.pdf").exists());
		try (ImageInputStream iis = ImageIO.createImageInputStream(new File(tif, "note.tif"))) {
			ImageReader reader = ImageIO.getImageReaders(iis).next();
			reader.setInput(iis);
			// The provider's first suffix shows the output really is a TIFF, not merely a file
			// named .tif.
			assertEquals("tif", reader.getOriginatingProvider().getFileSuffixes()[0]);
			// One image per PDF page.
			assertEquals(2, reader.getNumImages(true));
		}
	}
}
