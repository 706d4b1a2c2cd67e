package eu.fenvatia.ftp4elo.activeimport.filters;

import java.awt.geom.Rectangle2D;

/**
 * A word with its bounds on the page, as collected by ICEPDFFulltextFilter.
 */
public class FulltextFragment
{
	protected String		text;
	/**
	 * There is no setter for bounds, so only the text can change after construction.
	 */
	protected Rectangle2D	bounds;

	public FulltextFragment(String text, Rectangle2D bounds)
	{
		this.text = text;
		this.bounds = bounds;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public Rectangle2D getBounds()
	{
		return bounds;
	}
}
