package eu.fenvatia.ftp4elo.activeimport.cold;

import java.awt.geom.Rectangle2D;

/**
 * An area of the page holding sub items that are evaluated against the text inside it.
 * Coordinates are in points from the top left corner of the page; a width or height of 0 stands
 * for the whole page.
 */
public abstract class RecognitionContainer extends RecognitionItem
{
	protected float x = 0;
	protected float y = 0;
	protected float width = 0;
	protected float height = 0;
	/**
	 * The collection gets this container as its owner.
	 */
	protected RecognitionItemCollection items = new RecognitionItemCollection(this);

	public RecognitionItemCollection getItems()
	{
		return items;
	}

	/**
	 * A width or height of 0 gives an empty rectangle here; the whole-page meaning is not applied
	 * by this method.
	 */
	public Rectangle2D toRectangleF()
	{
		return new Rectangle2D.Float(x, y, width, height);
	}

	public float getX()
	{
		return x;
	}

	public void setX(float x)
	{
		this.x = x;
	}

	public float getY()
	{
		return y;
	}

	public void setY(float y)
	{
		this.y = y;
	}

	public float getWidth()
	{
		return width;
	}

	public void setWidth(float width)
	{
		this.width = width;
	}

	public float getHeight()
	{
		return height;
	}

	public void setHeight(float height)
	{
		this.height = height;
	}
}
