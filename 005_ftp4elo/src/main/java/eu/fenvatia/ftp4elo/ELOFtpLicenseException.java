package eu.fenvatia.ftp4elo;

/**
 * Raised when a licence file cannot be loaded; it wraps the cause.
 */
public class ELOFtpLicenseException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the cause is kept; the message comes from it.
	 */
	public ELOFtpLicenseException(Exception cause)
	{
		super(cause);
	}
}
