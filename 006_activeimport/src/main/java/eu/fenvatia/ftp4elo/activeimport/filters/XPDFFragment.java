package eu.fenvatia.ftp4elo.activeimport.filters;

import java.awt.geom.Rectangle2D;

/**
 * A positioned element of a pdftoxml page (TEXT line or TOKEN word); coordinates are in points
 * from the top left corner of the page.
 */
public class XPDFFragment
{
	/**
	 * Only written here; there is no getter, and toRectangle does not use it.
	 */
	protected String	id;
	protected double	x;
	protected double	y;
	protected double	width;
	protected double	height;

	public void setId(String id)
	{
		this.id = id;
	}

	public double getX()
	{
		return x;
	}

	public void setX(double x)
	{
		this.x = x;
	}

	public double getY()
	{
		return y;
	}

	public void setY(double y)
	{
		this.y = y;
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

	/**
	 * A Rectangle2D.Double keeps the full precision of the double coordinates.
	 */
	public Rectangle2D toRectangle()
	{
		return new Rectangle2D.Double(x, y, width, height);
	}
}
