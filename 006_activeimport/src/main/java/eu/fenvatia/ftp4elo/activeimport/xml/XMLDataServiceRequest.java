package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Sends a data service request over HTTP (see XMLImportContext.callHttp) and parses the answer.
 */
public class XMLDataServiceRequest {

	private static String call(String url, String method, HashMap<String, String> params, String user, String pwd) throws Exception {
		// A new XMLImportContext for each call. A null method means GET.
		return new XMLImportContext().callHttp(url, method == null ? "GET" : method, user, pwd, params);
	}

	/** The answer as an XML document. */
	public static Document commitRequestXML(String url, String method, HashMap<String, String> params, String user, String pwd) throws Exception {
		String body = call(url, method, params, user, pwd);
		// The answer must be one XML document: an empty body makes parse throw.
		return XMLUtils.newSafeBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	/** The answer as a JSONObject, or a JSONArray when it starts with "[". */
	public static Object commitRequestJSON(String url, String method, HashMap<String, String> params, String user, String pwd) throws Exception {
		String body = call(url, method, params, user, pwd).trim();
		// Leading whitespace is trimmed first, so " [1]" is read as an array. Anything else, also
		// an empty body, goes to JSONObject, which throws on text that is not an object.
		return body.startsWith("[") ? new JSONArray(body) : new JSONObject(body);
	}
}
