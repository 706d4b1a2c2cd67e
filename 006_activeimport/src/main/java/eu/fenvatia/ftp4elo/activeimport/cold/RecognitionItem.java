package eu.fenvatia.ftp4elo.activeimport.cold;

import eu.fenvatia.serialization.xml.XMLIgnore;

/**
 * Base of everything a document type recognizes on a page (rectangles, regex and address items).
 * The parent collection is set when the item is added to a RecognitionItemCollection; it is not
 * part of the pattern file.
 */
public abstract class RecognitionItem
{
	/**
	 * Stays null until the item is added to a collection; it is not read from or written to the
	 * pattern file.
	 */
	protected RecognitionItemCollection parentCollection = null;

	@XMLIgnore
	public RecognitionItemCollection getParentCollection()
	{
		return parentCollection;
	}

	@XMLIgnore
	public void setParentCollection(RecognitionItemCollection parentCollection)
	{
		this.parentCollection = parentCollection;
	}
}
