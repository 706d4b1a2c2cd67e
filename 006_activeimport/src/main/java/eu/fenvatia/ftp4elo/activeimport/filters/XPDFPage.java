/*
 * One page parsed from pdftoxml output, with its number, id, size and fragments. getFulltext
 * rebuilds the page layout from token positions. It keeps the tokens inside the rectangle, cuts
 * the height into bands of about one token height, and places each token on its band with tab or
 * space delimiters. It returns one CRLF-terminated line per band, empty bands included.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class XPDFPage
{
	private int					number;
	private String				id;
	private double				width;
	private double				height;
	private XPDFFragmentCollection	fragments	= new XPDFFragmentCollection();

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public double getWidth()
	{
		return width;
	}

	public void setWidth(double width)
	{
		this.width = width;
	}

	public double getHeight()
	{
		return height;
	}

	public void setHeight(double height)
	{
		this.height = height;
	}

	public XPDFFragmentCollection getFragments()
	{
		return fragments;
	}

	public void setFragments(XPDFFragmentCollection fragments)
	{
		this.fragments = fragments;
	}
	
	public StringBuilder getFulltext()
	{
		return getFulltext(new Rectangle(0, 0, 0, 0));
	}
	
	public StringBuilder getFulltext(Rectangle2D srcRectangle)
	{
		StringBuilder ret = new StringBuilder();
		boolean trimLines = false;
		ArrayList<XPDFToken> alTokens = new ArrayList<XPDFToken>();
		
		// Only tokens of XPDFText fragments are used, and each must be an XPDFToken. A non-empty
		// rectangle keeps only tokens it fully contains.
		for(XPDFFragment fragment : fragments)
		{
			if(fragment instanceof XPDFText)
			{
				XPDFText f = (XPDFText)fragment;
				
				for(XPDFFragment f2 : f.getTokens())
				{
					XPDFToken txt = (XPDFToken) f2;
					
					if(srcRectangle.isEmpty())
						alTokens.add(txt);
					else
					{
						if(srcRectangle.contains(txt.toRectangle()))
							alTokens.add(txt);
					}
				}
			}
		}
		
		double fTotalHeight = 0;
		double fAverageHeight = 0;
		double fPageHeight = 0;
		double fMinLeft = -1;
		
		// The height used is the lowest token bottom, not the page's height field.
		for(XPDFToken txt : alTokens)
		{
			fTotalHeight += txt.getHeight();
				
			if(txt.getHeight() + txt.getY() > fPageHeight)
				fPageHeight = txt.getHeight() + txt.getY();
		}
		
		// For example, heights 9, 10 and 12 give 31/3 = 10.33, rounded up to 11, then 13. With no
		// tokens the average is NaN, lineCount becomes 0, and the result is empty.
		fAverageHeight = (float)Math.ceil(fTotalHeight / alTokens.size());
		fAverageHeight += 2;
		
		int lineCount = (int) Math.ceil(fPageHeight / fAverageHeight);
		int lineIndex = 0;
		int propertyIndex = 0;
		
		new XPDFTokenComparer();
		
		String[] lines = new String[lineCount];
		
		// Every slot starts empty so each band prints as an empty line rather than "null".
		for(int i = 0; i < lines.length; i++)
			lines[i] = "";
		
		int firstFilledLine = -1;
		int lastFilledLine = -1;
		
		while(lineIndex < lineCount && propertyIndex < alTokens.size())
		{
			while(propertyIndex < alTokens.size())
			{
				XPDFToken txt = alTokens.get(propertyIndex);
				
				if(fMinLeft > txt.getX() || fMinLeft == -1)
					fMinLeft = txt.getX();
				
				String delimString = "\t";
				// For example, y 40 with a band height of 13 gives band 3. Tokens are taken in
				// list order, not sorted.
				int nextLineIndex = (int) Math.floor(txt.getY() / fAverageHeight);

				// A line's first token indented more than 8 units past the leftmost token is moved
				// up one band with a space delimiter. A token on band 0 stays on band 0.
				if(lines[nextLineIndex] == null || lines[nextLineIndex].length() == 0)
				{
					if(txt.getX() - fMinLeft > 8 && nextLineIndex > 0)
					{
						nextLineIndex--;
						delimString = " ";
					}
				}

				// The token is not consumed, so the outer loop handles it again on its new band
				// and recomputes the same index.
				if(lineIndex != nextLineIndex)
				{
					lineIndex = nextLineIndex;
					break;
				}
				
				// The delimiter is only put between tokens, never at the start of a line
				if(lines[lineIndex] != null && lines[lineIndex].length() != 0)
					lines[lineIndex] += delimString;
				else
					lines[lineIndex] = "";
				
				lines[lineIndex] += txt.getText();
				
				if(firstFilledLine == -1)
					firstFilledLine = lineIndex;
				
				lastFilledLine = lineIndex;
				propertyIndex++;
			}
		}
		
		// With trimLines false every band is written, from 0 to lineCount-1, keeping vertical
		// spacing as empty lines.
		for(int i = (trimLines ? firstFilledLine : 0); i < (trimLines ? (lastFilledLine + 1) : lines.length); i++)
		{
			String line = lines[i];
			
			if(trimLines)
				line = line.trim();
			
			ret.append(line).append("\r\n");
		}
		
		return ret;
	}
}
