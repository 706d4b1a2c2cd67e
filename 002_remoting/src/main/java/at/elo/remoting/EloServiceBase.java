/*
 * Shared base for the service implementations: subclasses implement the seven abstract operations,
 * each taking the SOAP call cookie and user name, and use the protected helpers to build
 * file-transfer URLs from the incoming request. Both URL helpers strip the operation part of the
 * request URL through baseUrl and append an EloFileTransfer path with query parameters.
 */
package at.elo.remoting;

import eu.fenvatia.net.soap.SOAPCallCookie;

import jakarta.servlet.http.HttpServletRequest;

public abstract class EloServiceBase {

	protected EloServiceObject webService = null;

	public EloServiceBase(EloServiceObject webService) {
		this.webService = webService;
	}

	/** Whether the URL is one of the JSON/REST service paths (/json/, /rest/, /jsonba/). */
	static boolean isJsonUrl(String url) {
		return url.contains("/json/") || url.contains("/rest/") || url.contains("/jsonba/");
	}

	/** The request URL without the operation part: one path segment, three for the JSON/REST paths. */
	private static String baseUrl(HttpServletRequest request) {
		String requestURL = request.getRequestURL().toString();
		// One segment is cut for SOAP URLs and three for JSON/REST ones, e.g. /app/EloService
		// becomes /app and /app/json/svc/op becomes /app; the loop stops early when no slash is
		// left.
		int itCount = 1;
		if (isJsonUrl(requestURL))
			itCount = 3;
		while (itCount > 0 && requestURL.lastIndexOf("/") != -1) {
			requestURL = requestURL.substring(0, requestURL.lastIndexOf("/"));
			itCount--;
		}
		return requestURL;
	}

	protected String calcUploadUrl(String objectId, EloSession session, HttpServletRequest request) {
		
		String requestURL = baseUrl(request);
		// session must not be null, since its id is read directly.
		requestURL += "/EloFileTransfer?sessionid=" + session.getSessionId() + "&objectid=" + objectId + "&action=upload";
		return requestURL;
	}

	protected String calcDownloadUrl(String objectId, String docId, EloSession session, HttpServletRequest request, String apiKey) {
	
	    String requestURL = baseUrl(request);
	    requestURL += "/EloFileTransfer?";
		// A session id takes precedence over an API key; if neither is usable, no credential
		// parameter is added and the objectid parameter follows the bare question mark.
		if (session != null && session.getSessionId() != null)
			requestURL += "sessionid=" + session.getSessionId();
		else if (apiKey != null && apiKey.length() > 0)
			requestURL += "apikey=" + apiKey;

		requestURL += "&objectid=" + objectId + "&docid=" + docId + "&action=download";
		return requestURL;
	}

	protected HttpServletRequest getRequest() {
		return null;
	}	
	
	public void funcProtoType(String userName) throws Exception {
		// nothing to do here
	}

	public abstract EloObject createUpdate(SOAPCallCookie callCookie, String userName, EloObject eloObject) throws Exception;

	public abstract EloAction executeAction(SOAPCallCookie callCookie, String userName, EloAction action) throws Exception;

	public abstract EloObject queryDetails(SOAPCallCookie callCookie, String userName, EloObject eloObject) throws Exception;

	public abstract EloSearchDataHolder searchObject(SOAPCallCookie callCookie, String userName, EloSearchDataHolder searchResultQuery) throws Exception;

	public abstract EloSchemaInfo getSchema(SOAPCallCookie callCookie, String userName, EloSchemaInfo schemaInfo) throws Exception;

	public abstract EloUserInfoHolder getUserInfos(SOAPCallCookie callCookie, String userName, EloUserInfoHolder userInfo) throws Exception;

	public abstract String login(SOAPCallCookie callCookie, String userName, String password) throws Exception;

}
