/*
 * Orders XPDFToken objects by reading position. Y values are first grouped into bands of height
 * lineHeight, and tokens in the same band are then ordered by X. lineHeight starts at 0 and is set
 * through setLineHeight.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import java.util.Comparator;

public class XPDFTokenComparer implements Comparator<XPDFToken> {
	
	protected double lineHeight = 0.0d;
	protected double toleranceX = 0.0d;
	protected double toleranceY = 2.0d;
	
	private int rangeCompare(double x, double y, int type) {
		int ret = 0;
		double tolerance = 0.0d;
		// type 1: toleranceX, type 0: toleranceY
		if( type == 1 ) {
			tolerance = getToleranceX();
		}
		else if( type == 0 ) {
			tolerance = getToleranceY();
		}
		if( type == 0 ) {
			if( tolerance != 0.0d ) {
				if( y-tolerance >= x && x <= y+tolerance ) {
					ret = 0;
				}
			}
			// For type 0 the result is always the sign of x minus y, so tokens on one line come
			// out in ascending X order.
			if( x > y ) {
				ret = 1;
			}
			else if (x < y ) {
				ret = -1;
			}
		}
		else if( type == 1 ) {
			// compare by the line the values fall into
			int line1 = (int)Math.floor(x/getLineHeight());
			// With lineHeight 12, Y values 25 and 35 both floor to band 2, giving 0, so compare
			// falls through to the X comparison.
			int line2 = (int)Math.floor(y/getLineHeight());
			if( line1 > line2 ) {
				ret = 1;
			}
			else if( line1 < line2 ) {
				ret = -1;
			}
		}
		return ret;
	}
	
	@Override
	public int compare(XPDFToken x, XPDFToken y) {
		int ret = 0;
		// compare Y (line) first:
		ret = rangeCompare(x.getY(), y.getY(), 1);
		if( ret == 0 ) {
			// if same line: compare X:
			ret = rangeCompare(x.getX(), y.getX(), 0);
		}
		return ret;
	}
	
	public double getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(double lineHeight) {
		this.lineHeight = lineHeight;
	}

	public double getToleranceX() {
		return toleranceX;
	}

	public void setToleranceX(double toleranceX) {
		this.toleranceX = toleranceX;
	}

	public double getToleranceY() {
		return toleranceY;
	}

	public void setToleranceY(double toleranceY) {
		this.toleranceY = toleranceY;
	}
}
