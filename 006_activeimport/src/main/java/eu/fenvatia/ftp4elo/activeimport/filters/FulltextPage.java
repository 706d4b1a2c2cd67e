/*
 * Text of one page as a list of FulltextInfo entries, one per region or one for the whole page,
 * plus the index the filter assigns.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

public class FulltextPage
{
	protected FulltextInfoCollection	infos	= new FulltextInfoCollection();
	protected int						pageIndex = 0;
	
	public FulltextInfoCollection getInfos()
	{
		return infos;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}
	public void setPageIndex(int pageIndex)
	{
		this.pageIndex = pageIndex;
	}
}
