package eu.fenvatia.ftp4elo.activeimport.filters;

/**
 * One word of a pdftoxml page. A token filter may mark it as ignored, so that it is left out of
 * its text line.
 */
public class XPDFToken extends XPDFFragment
{
	/**
	 * Starts as "" rather than null, so a token that never got text reads as empty.
	 */
	protected String	text		= "";
	protected String	fontName;
	protected String	fontColor;
	protected boolean	bold		= false;
	protected boolean	italic		= false;
	/**
	 * All flags start false, so a token is plain and kept in its line until the parser or a filter
	 * sets them.
	 */
	protected boolean	ignore		= false;

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setFontName(String fontName)
	{
		this.fontName = fontName;
	}

	public void setFontColor(String fontColor)
	{
		this.fontColor = fontColor;
	}

	public void setBold(boolean bold)
	{
		this.bold = bold;
	}

	public void setItalic(boolean italic)
	{
		this.italic = italic;
	}

	public boolean isIgnore()
	{
		return ignore;
	}

	public void setIgnore(boolean ignore)
	{
		this.ignore = ignore;
	}
}
