/*
 * Sorts fragments into reading order, first by horizontal line band and then left to right. The
 * band is the y coordinate divided by lineHeight, so callers must set a positive lineHeight before
 * sorting. toleranceY is only read into a local variable in rangeCompare, and the band test does
 * not use it.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import java.util.Comparator;

public class FulltextFragmentComparer implements Comparator<FulltextFragment>
{
	protected double lineHeight = 0;
	protected float toleranceX = 0f;
	protected float toleranceY = 2f;
	
	private int rangeCompare(double x, double y, int type)
	{
		int ret = 0;
		float tolerance = 0;
		
		if(type == 1)
			tolerance = this.toleranceY;
		else if(type == 0)
			tolerance = this.toleranceX;

		if(type == 0)
		{
			if(tolerance != 0)
			{
				if(y - tolerance >= x && x <= y + tolerance)
					ret = 0;
			}
			
			if(x > y)
				ret = 1;
			else if(x < y)
				ret = -1;
		}
		else if(type == 1)
		{
			// Fragments in the same band compare equal here, and x then decides. For example, with
			// lineHeight 10, y 23 and 27 both land in band 2, while 29.9 and 30.1 land in bands 2
			// and 3.
			int line1 = (int) Math.floor(x / lineHeight);
			int line2 = (int) Math.floor(y / lineHeight);
			
			if(line1 > line2)
				ret = 1;
			else if(line1 < line2)
				ret = -1;
		}
		
		return ret;
	}
	
	@Override
	public int compare(FulltextFragment x, FulltextFragment y)
	{
		int ret = 0;
		
		// The vertical band comes first, so a fragment far to the right on a higher line still
		// sorts before any fragment on a lower line.
		ret = rangeCompare(x.getBounds().getY(), y.getBounds().getY(), 1);
		if(ret == 0)
			ret = rangeCompare(x.getBounds().getX(), y.getBounds().getX(), 0);
		
		return ret;
	}
	
	public double getLineHeight()
	{
		return lineHeight;
	}
	public void setLineHeight(double lineHeight)
	{
		this.lineHeight = lineHeight;
	}
	public float getToleranceX()
	{
		return toleranceX;
	}
	public void setToleranceX(float toleranceX)
	{
		this.toleranceX = toleranceX;
	}
	public float getToleranceY()
	{
		return toleranceY;
	}
	public void setToleranceY(float toleranceY)
	{
		this.toleranceY = toleranceY;
	}

}
