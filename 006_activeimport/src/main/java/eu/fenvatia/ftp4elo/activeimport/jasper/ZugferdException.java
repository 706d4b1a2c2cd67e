/*
 * Checked exception the analyzer rethrows to end its attachment search.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

public class ZugferdException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ZugferdException(String msg) {
		super(msg);
	}
}
