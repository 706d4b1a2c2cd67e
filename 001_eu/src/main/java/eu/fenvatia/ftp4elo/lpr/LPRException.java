/*
 * Checked exception that pairs a message with the underlying failure.
 */
package eu.fenvatia.ftp4elo.lpr;

public class LPRException extends Exception {

	public LPRException(String message, Exception ex) {
		super(message, ex);
	}

}
