/*
 * Abstract base for pulling text out of a PDF, page by page, either whole or limited to given
 * rectangles. Subclasses open the document in a (File, String) constructor and supply the page
 * count and the per-page extraction. The no-argument getFulltext joins every page into one
 * builder. getInstance picks the pdftoxml-based filter when ExecUtils reports that command
 * available, and the PDFBox one otherwise.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import eu.fenvatia.ftp4elo.activeimport.ExecUtils;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class FulltextFilter
{
	public abstract void close() throws IOException;
	
	public abstract int getPageCount();
	public abstract FulltextPage[] getFulltext(int startPage, int endPage) throws Exception;
	public abstract FulltextPage[] getFulltext(int startPage, int endPage, Rectangle2D[] rectangle) throws Exception;
	public StringBuilder getFulltext() throws Exception
	{
		StringBuilder ret = new StringBuilder();
		for(FulltextPage page : getFulltext(0, this.getPageCount() - 1))
		{
			try
			{
				// If the page's runtime class has a public no-argument getFulltext returning a
				// StringBuilder, that text is used. Any exception here, including
				// NoSuchMethodException or a failed cast, falls back to joining each info's data
				// in list order.
				Method mtd = page.getClass().getMethod("getFulltext");
				StringBuilder tmp = (StringBuilder)mtd.invoke(page);
				ret.append(tmp.toString());
			}
			catch(Exception ex)
			{
				for(FulltextInfo finfo : page.getInfos())
					ret.append(finfo.getData().toString());
			}
		}
		
		return ret;
	}

	//Get an instance with the best filter.
	public static FulltextFilter getInstance(File pdfFile, String password) throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		FulltextFilter ret = null;
		
		Class<?> ftFilterClass = null;
		if(ExecUtils.isCommandAvailable("pdftoxml"))
			ftFilterClass = XPDFFulltextFilter.class;
		else
			ftFilterClass = PDFFulltextFilter.class;
		
		// Both candidate classes must keep a public (File, String) constructor. A failure inside
		// it, such as a nonzero pdftoxml exit code, reaches the caller wrapped in
		// InvocationTargetException.
		Constructor<?> c = ftFilterClass.getConstructor(File.class, String.class);
		ret = (FulltextFilter)c.newInstance(pdfFile, password);
		
		return ret;
	}
}
