package eu.fenvatia.ftp4elo.activeimport.filters;

/**
 * Text found on a page, either the whole page or one requested region; index is the position of
 * that region in the rectangle array given to the filter.
 */
public class FulltextInfo
{
	protected int			index	= 0;
	/**
	 * Never null: it starts empty, and setData turns null into empty text.
	 */
	protected CharSequence	data	= new StringBuilder();

	public FulltextInfo()
	{
	}

	public FulltextInfo(String data)
	{
		setData(data);
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public CharSequence getData()
	{
		return data;
	}

	/**
	 * A null text is kept as empty text, so getData().toString() always works.
	 */
	public void setData(CharSequence data)
	{
		this.data = (data != null) ? data : new StringBuilder();
	}
}
