/*
 * ICEpdf back end. The constructor loads the file, answering any password request with the given
 * password. getFulltext either stores each page's whole text as one info, or collects the words
 * that intersect the given rectangles. It flips their y axis, sorts them with
 * FulltextFragmentComparer, and lays them out into text lines with buildText.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.icepdf.core.SecurityCallback;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.graphics.text.LineText;
import org.icepdf.core.pobjects.graphics.text.PageText;
import org.icepdf.core.pobjects.graphics.text.WordText;

public class ICEPDFFulltextFilter extends FulltextFilter
{
	/**
	 * Opened by the constructor and released only by close().
	 */
	private Document	doc		= null;

	public ICEPDFFulltextFilter(File pdfFile) throws Exception
	{
		this(pdfFile, null);
	}

	public ICEPDFFulltextFilter(File pdfFile, final String password) throws Exception
	{
		doc = new Document();
		if (password != null)
		{
			// The callback hands back the same password on every request; without a password no
			// callback is set.
			doc.setSecurityCallback(new SecurityCallback()
			{
				public String requestPassword(Document document)
				{
					return password;
				}
			});
		}
		doc.setFile(pdfFile.toString());
	}

	// Try to preserve text structures when it comes to an extraction of a PDF by a given rectangle area.
	private StringBuilder buildText(ArrayList<FulltextFragment> alFragments, double fAverageHeight, double fPageHeight)
	{
		StringBuilder ret = new StringBuilder();
		boolean trimLines = true;
		int lineIndex = 0;
		// Rows are bands of fAverageHeight; for example, a page height of 792 with an average of
		// 10 gives 80 slots. Each fragment's y must stay below fPageHeight, or its band index
		// falls outside the array.
		int lineCount = (int) Math.ceil(fPageHeight / fAverageHeight);
		int propertyIndex = 0;
		int firstFilledLine = -1;
		int lastFilledLine = -1;
		double fMinLeft = -1;
		double fLastLeft = 0;
		double fThisLeft = 0;
		
		String[] lines = new String[lineCount];
	
		while (lineIndex < lineCount && propertyIndex < alFragments.size())
		{
			while (propertyIndex < alFragments.size())
			{
				FulltextFragment txt = alFragments.get(propertyIndex);
	
				if (fMinLeft > txt.getBounds().getX() || fMinLeft == -1)
					fMinLeft = txt.getBounds().getX();
	
				fThisLeft = txt.getBounds().getX();
				String delimString = "";
				int nextLineIndex = (int) Math.floor(txt.getBounds().getY() / fAverageHeight);
	
				if(txt.getText().compareToIgnoreCase("Niederlassung") == 0)
					txt.setText("Niederlassung");
				
				// The first fragment of a still-empty line gets a space if it sits more than 8
				// units right of the leftmost fragment seen so far.
				if ((lines[nextLineIndex] == null || lines[nextLineIndex].compareTo("") == 0))
				{
					if(txt.getBounds().getX() - fMinLeft > 8)
						delimString = " ";
				}
				
				// The gap is measured from the previous fragment's right edge and overrides the
				// indent rule. For example, a right edge of 100 and a left of 150 gives a tab; a
				// left of 110 gives a space.
				if(fThisLeft - fLastLeft > 1.5)
				{
					if(fThisLeft - fLastLeft > 40)
						delimString = "\t";
					else
						delimString = " ";
				}
	
				// Breaking without advancing propertyIndex makes the outer loop handle the same
				// fragment again on its new line. Because fLastLeft now equals this fragment's
				// right edge, the retry sees a negative gap and adds no gap delimiter.
				if (lineIndex != nextLineIndex)
				{
					lineIndex = nextLineIndex;
					fLastLeft = fThisLeft + txt.getBounds().getWidth();
					break;
				}
	
				// The delimiter is only put between fragments, never at the start of a line
				if (lines[lineIndex] != null && lines[lineIndex].compareTo("") != 0)
					lines[lineIndex] += delimString;
				else
					lines[lineIndex] = "";
	
				lines[lineIndex] += txt.getText();
	
				if (firstFilledLine == -1)
					firstFilledLine = lineIndex;
	
				lastFilledLine = lineIndex;
				propertyIndex++;
				
				fLastLeft = fThisLeft + txt.getBounds().getWidth();
			}
		}
	
		// Only lines from the first to the last filled one are written, each trimmed and ended
		// with CRLF, and null lines in between are skipped. With no fragments the loop starts at
		// -1, and the check below ends it with an empty result.
		for(int i = trimLines ? firstFilledLine : 0; i < (trimLines ? lastFilledLine + 1 : lines.length); i++)
		{
			if(i == -1)
				break;
	
			String line = lines[i];
			
			if(line == null)
				continue;
			
			if(trimLines)
				line = line.trim();
			
			ret.append(line + "\r\n");
		}
	
		return ret;
	}

	@Override
	public void close()
	{
		doc.dispose();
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

		// A startPage of -1 is mapped to 0, the first page.
		if (startPage == -1)
			startPage = 0;

		// An endPage of -1 means the last page.
		if (endPage == -1)
			endPage = this.getPageCount() - 1;

		for (int i = startPage; i <= endPage; i++)
		{
			Page page = doc.getCatalog().getPageTree().getPage(i);
			Rectangle2D cropBox = page.getCropBox();
									
			PageText pageText = doc.getPageViewText(i);
	
			FulltextPage ftPage = new FulltextPage();
	
			// A null or empty rectangle array yields the page's whole text as a single info.
			if (rectangle == null || rectangle.length == 0)
				ftPage.getInfos().add(new FulltextInfo(pageText.toString()));
			else
			{
				StringBuilder tst = new StringBuilder();
				ArrayList<FulltextFragment> alFragments = new ArrayList<FulltextFragment>();
	
				float lastY = 0;
				double pageHeight = cropBox.getHeight();
				double totalHeight = 0;
				double totalCount = 0;
				double averageHeight = 0;
	
				for(LineText pageLine : pageText.getPageLines())
				{
					if(lastY == 0 || Math.abs(pageLine.getBounds().y - lastY) > 1)
					{
						lastY = pageLine.getBounds().y;
						tst.append("\r\n");
					}
	
					for(WordText wordText : pageLine.getWords())
					{
						for(Rectangle2D rect : rectangle)
						{
							Rectangle2D rect2 = new Rectangle();
							Rectangle2D rect3 = new Rectangle();
							// The vertical axis is flipped against the crop box height. For
							// example, a height of 800 with rect y 100 and h 50 gives y2 650, and
							// a word at y 700 gets y3 100. Sorted fragments then run top to
							// bottom.
							double y2 = (cropBox.getHeight() - rect.getHeight() - rect.getY());
							double y3 = (cropBox.getHeight() - wordText.getBounds().getY());
							rect2.setRect(rect.getX(), y2, rect.getWidth(), rect.getHeight());
							rect3.setRect(wordText.getBounds().getX(), y3, wordText.getBounds().getWidth(), wordText.getBounds().getHeight());
	
							// A word intersecting several rectangles is added once per rectangle.
							if(wordText.intersects(rect2))
							{
								System.out.println(wordText.getBounds().toString() + " --> " + wordText.toString());
								tst.append(wordText.toString());
								FulltextFragment fragment = new FulltextFragment(wordText.toString(), rect3);
								alFragments.add(fragment);
							}
						}
	
						// Every word on the page counts toward the average height, not only the
						// matched ones.
						totalHeight += wordText.getBounds().getHeight();
						totalCount++;
					}
				}
				
				FulltextFragmentComparer comparer = new FulltextFragmentComparer();
				// For example, an average word height of 12 gives bands of 10. The text of all
				// rectangles on the page ends up in one info.
				averageHeight = totalHeight / totalCount;
				averageHeight -= 2;
				comparer.setLineHeight(averageHeight);
				Collections.sort(alFragments, comparer);
				ftPage.getInfos().add(new FulltextInfo(buildText(alFragments, averageHeight, pageHeight).toString()));
				tst.toString();
			}
	
			al.add(ftPage);
		}
	
		return al.toArray(new FulltextPage[0]);
	}
}
