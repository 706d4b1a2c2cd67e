package eu.fenvatia.elo.easyapi.postscript;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.Splitter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF page operations with PDFBox.
 */
public class PDFToolkitHelper {

	private static final Logger logger = LoggerFactory.getLogger(PDFToolkitHelper.class);

	/**
	 * Static methods only.
	 */
	private PDFToolkitHelper() {
	}

	/**
	 * Splits the PDF into one file per page in outDir, named after the source with the page
	 * number appended: "scan.pdf" gives "scan_0001.pdf", "scan_0002.pdf" ... Existing files of
	 * the same names are replaced.
	 * @return the page files in page order
	 */
	public static List<File> unclipFile(File pdf, File outDir) throws Exception {
		if (!outDir.isDirectory() && !outDir.mkdirs())
			throw new Exception("Cannot create directory " + outDir);

		String name = pdf.getName();
		String base = name;
		String ext = "";
		int idx = name.lastIndexOf('.');
		// A name without extension gets none: "scan" gives "scan_0001".
		if (idx > 0) {
			base = name.substring(0, idx);
			ext = name.substring(idx);
		}

		List<File> ret = new ArrayList<File>();
		// The loaded document must be closed, also when splitting fails.
		PDDocument doc = PDDocument.load(pdf);
		try {
			// PDFBox reads some broken files as a document without pages.
			if (doc.getNumberOfPages() == 0)
				throw new Exception("No pages found in " + pdf);
			// With its default settings the Splitter gives one document per page.
			List<PDDocument> pages = new Splitter().split(doc);
			try {
				int pageNo = 1;
				for (PDDocument page : pages) {
					// From page 10000 the number gets five digits and the name order no longer
					// matches the page order.
					File pageFile = new File(outDir, String.format("%s_%04d%s", base, pageNo++, ext));
					page.save(pageFile);
					ret.add(pageFile);
				}
			} finally {
				// Every page document is closed even when saving one of them failed, and before
				// the source it was split from.
				for (PDDocument page : pages)
					page.close();
			}
		} finally {
			doc.close();
		}

		if (logger.isDebugEnabled())
			logger.debug("Split " + pdf + " into " + ret.size() + " page(s) in " + outDir);
		return ret;
	}
}
