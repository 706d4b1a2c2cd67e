package eu.fenvatia.net.soap;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handed to the operation in its {@link SOAPHidden} parameter: the HTTP request of the call.
 */
public class SOAPCallCookie {

	private final HttpServletRequest request;

	/**
	 * The service and the message of the call (null when the operation is called outside a SOAP
	 * message) are accepted but not kept: the operations read only the request.
	 */
	public SOAPCallCookie(SOAPService service, SOAPMessage message, HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * This is the request the servlet received for the call; it is null only if constructed so.
	 */
	public HttpServletRequest getRequest() {
		return request;
	}
}
