package eu.fenvatia.net.soap;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handed to the operation in its {@link SOAPHidden} parameter: the service and the message of the
 * call (null when the operation is called outside a SOAP message) and the HTTP request.
 */
public class SOAPCallCookie {

	private final SOAPService service;
	private final SOAPMessage message;
	private final HttpServletRequest request;

	public SOAPCallCookie(SOAPService service, SOAPMessage message, HttpServletRequest request) {
		this.service = service;
		this.message = message;
		this.request = request;
	}

	public SOAPService getService() {
		return service;
	}

	public SOAPMessage getMessage() {
		return message;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
