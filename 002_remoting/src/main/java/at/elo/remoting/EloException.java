package at.elo.remoting;

/**
 * Exception class for the remote API.
 */
public class EloException extends Exception {

	private static final long serialVersionUID = -1104823995769065150L;

	/**
	 * Only the cause is kept, so getMessage() returns the cause's toString().
	 */
	public EloException(Exception baseException) {
		super(baseException);
	}

}
