package eu.fenvatia.ftp4elo.activeimport.cold;

/**
 * Thrown when no document type of the pattern file recognizes the first page of a file.
 */
public class NoMatchingDocTypeException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The message is fixed and does not name the file.
	 */
	public NoMatchingDocTypeException()
	{
		super("No document type of the pattern file matches the document");
	}
}
