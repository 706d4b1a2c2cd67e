/*
 * PDFBox back end. The constructor loads the file and, for an encrypted document, requires a
 * non-empty password, decrypts it and checks that text extraction is permitted. getFulltext builds
 * one FulltextPage per page. Without rectangles it holds one info with the page's text; with
 * rectangles it holds one info per region, and each info's index is the rectangle's position in
 * the array.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.PDFTextStripperByArea;

public class PDFFulltextFilter extends FulltextFilter
{
	private String		pdfPassword	= null;
	private File		pdfFile		= null;
	private PDDocument	doc			= null;

	public PDFFulltextFilter(File pdfFile) throws Exception
	{
		this(pdfFile, null);
	}

	public PDFFulltextFilter(File pdfFile, String password) throws Exception
	{
		this.pdfFile = pdfFile;
		this.pdfPassword = password;
		this.openFile();
	}

	private void openFile() throws Exception
	{
		doc = PDDocument.load(pdfFile);

		if (doc.isEncrypted())
		{
			// An encrypted document with a null or empty password fails here before any decryption
			// is tried.
			if (pdfPassword == null || pdfPassword.length() <= 0)
				throw new IOException("PDF seems to be protected by a password. Provide it to me");

			StandardDecryptionMaterial sdm = new StandardDecryptionMaterial(pdfPassword);
			doc.openProtection(sdm);
			AccessPermission ap = doc.getCurrentAccessPermission();

			if (!ap.canExtractContent())
				throw new IOException("You do not have permission to extract text");
		}
	}

	@Override
	public void close() throws IOException
	{
		doc.close();
	}

	@Override
	public int getPageCount()
	{
		return doc.getNumberOfPages();
	}

	@Override
	public FulltextPage[] getFulltext(int startPage, int endPage) throws Exception
	{
		return getFulltext(startPage, endPage, null);
	}

	@Override
	public FulltextPage[] getFulltext(int startPage, int endPage, Rectangle2D[] rectangle) throws Exception
	{
		ArrayList<FulltextPage> al = new ArrayList<FulltextPage>();

		try
		{
			PDFTextStripper stripper = null;

			List<?> allPages = null;

			// A non-null but empty array creates an area stripper with no regions, so each page
			// gets no infos.
			if (rectangle != null)
			{
				stripper = new PDFTextStripperByArea();

				for (int i = 0; i < rectangle.length; i++)
					((PDFTextStripperByArea) stripper).addRegion("Rect" + i, rectangle[i]);

				allPages = doc.getDocumentCatalog().getAllPages();
			}
			else
				stripper = new PDFTextStripper();

			stripper.setSortByPosition(true);

			// A startPage of -1 means the first page. An endPage of -1 means the last page.
			if (startPage == -1)
				startPage = 0;

			if (endPage == -1)
				endPage = this.getPageCount() - 1;

			for (int i = startPage; i <= endPage; i++)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PrintWriter writer = new PrintWriter(bos);
				FulltextPage ftPage = new FulltextPage();

				ftPage.setPageIndex(i);

				// The stripper counts pages from 1, so loop index 0 selects page 1. The page list
				// below is indexed from 0.
				stripper.setStartPage(i + 1);
				stripper.setEndPage(i + 1);

				if (stripper instanceof PDFTextStripperByArea)
				{
					PDFTextStripperByArea strip1 = (PDFTextStripperByArea) stripper;
					strip1.extractRegions((PDPage) allPages.get(i));
					List<String> regions = strip1.getRegions();

					for (String region : regions)
					{
						// Region names are "Rect" followed by the rectangle index; for example,
						// "Rect12" gives 12.
						int index = Integer.parseInt(region.substring(4));
						FulltextInfo info = new FulltextInfo(strip1.getTextForRegion(region));
						info.setIndex(index);

						ftPage.getInfos().add(info);
					}
				}
				else
					ftPage.getInfos().add(new FulltextInfo(stripper.getText(doc)));
				
				al.add(ftPage);
				
				bos.close();
				writer.close();
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return al.toArray(new FulltextPage[0]);
	}
}
