package eu.fenvatia.ftp4elo.activeimport.filters;

/**
 * abstract base class for token filters that can eventually be handled by extending classes
 */
public abstract class XPDFTokenFilter {
	
	/**
	 * handle a token
	 * 
	 * @param token
	 */
	public abstract void handle(XPDFToken token);
}
