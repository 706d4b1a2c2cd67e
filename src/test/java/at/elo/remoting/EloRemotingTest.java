/*
 * Starts the remoting web app once in an embedded Tomcat on a free port and drives it over HTTP:
 * SOAP envelopes, JSON POSTs, GET queries and multipart uploads. Before any test runs, a temp
 * repository root is written with a config.json that holds two masks and two users. The server,
 * the temp dir, the base URL and one shared HttpClient are static and live for all tests. Each
 * test files its documents under its own /Invoices subfolder, so one test's searches never see
 * another test's documents. Small helpers send a request, assert its status and parse the reply as
 * JSON or as a namespace-aware DOM.
 */
package at.elo.remoting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.elo.remoting.tools.EloRemotingServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The remoting web app in embedded Tomcat over the ELO stand-in: SOAP with WSDL, the JSON/REST calls, file
 * transfer, getSchema, the JSON gateway, and the licence refusal.
 */
public class EloRemotingTest {

	/**
	 * Namespace of the service's own elements. soap() binds it to the prefix e, and text() looks
	 * reply elements up in it.
	 */
	private static final String NS = "http://eloportalservice.example/";
	private static Tomcat tomcat;
	private static Path tmp;
	private static String base;
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeClass
	public static void start() throws Exception {
		// Everything the server writes goes below this temp dir, and stop() removes it.
		tmp = Files.createTempDirectory("elosoap-test");
		Path repo = Files.createDirectories(tmp.resolve("eloroot/ix-Archive"));
		// Mask 1, Invoice, has the index lines INVNO and CUSTOMER that the tests fill, search and
		// read back. Mask 0 is the free entry mask for documents, folders and searches.
		Files.writeString(repo.resolve("config.json"), """
				{"licenseeName":"Test","nbOfServerLicenses":10,"aspects":[],"workflowTemplates":[],"dynamicKeywords":{},
				 "masks":[{"id":0,"guid":"(E10E1000-E100-E100-E100-E10E10E10E30)","name":"Freie Eingabe","text":"","index":"","lines":[],"details":{"documentMask":true,"folderMask":true,"searchMask":true}},
				  {"id":1,"guid":"(11111111-2222-3333-4444-555555555555)","name":"Invoice","text":"","index":"",
				   "lines":[{"id":0,"key":"INVNO","name":"Invoice number","max":20},{"id":1,"key":"CUSTOMER","name":"Customer","max":50}],
				   "details":{"documentMask":true,"searchMask":true}}],
				 "users":[{"id":0,"name":"Administrator","groups":[]},{"id":1,"name":"jdoe","groups":[],"ntName":"jdoe"}]}""");
		// The repository layer finds its data root through this system property, so it must be set
		// before the server starts.
		System.setProperty("eloix.stub.root", tmp.resolve("eloroot").toString());
		File conf = tmp.resolve("conf").toFile();
		// Works on a copy of the web app's configuration, so the token file written next never
		// lands in the source tree. The relative path only resolves when the working directory is
		// the project root.
		FileUtils.copyDirectory(new File("002_remoting/src/main/webapp/WEB-INF/conf"), conf);
		// Maps an API token to a user name. jsonAndRestCalls later passes this token where a
		// session id would go.
		Files.writeString(conf.toPath().resolve("apiTokenDb.json"), "[{\"token\":\"tok-jdoe-4711\",\"userName\":\"jdoe\"}]");
		// Port 0 makes the OS pick a free port. The actual port is read back from the connector to
		// build base.
		tomcat = EloRemotingServer.start(0, conf.getPath(), null);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/elosoap";
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		FileUtils.deleteQuietly(tmp.toFile());
	}

	/**
	 * Sends a GET when body is null and otherwise a POST with the given content type. The reply
	 * body is kept as raw bytes so that each caller decodes it as it needs.
	 */
	private static HttpResponse<byte[]> send(String url, String contentType, byte[] body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
		if (body != null)
			b.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body));
		return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static String get(String url) throws Exception {
		HttpResponse<byte[]> r = send(url, null, null);
		// The URL is the assertion message, so a failure names the request that went wrong.
		assertEquals(url, 200, r.statusCode());
		return new String(r.body(), StandardCharsets.UTF_8);
	}

	/**
	 * POSTs the body to the JSON endpoint of the operation op, requires status 200 and parses the
	 * reply as a JSON object. A reply that is an array or plain text throws here.
	 */
	private static JsonObject json(String op, String body) throws Exception {
		HttpResponse<byte[]> r = send(base + "/EloService/json/" + op, "application/json", body.getBytes(StandardCharsets.UTF_8));
		assertEquals(op, 200, r.statusCode());
		return JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * The apikey endpoint answers with a bare session id: SID followed by 32 upper-case hex
	 * digits. jsonGateway strips those three letters to get the session key.
	 */
	private static String sid(String user) throws Exception {
		String sid = get(base + "/EloService/apikey/" + user);
		assertTrue(sid, sid.matches("SID[0-9A-F]{32}"));
		return sid;
	}

	/**
	 * Wraps body in a SOAP 1.1 envelope and checks for the expected status, using the reply body
	 * as the failure message. The reply is parsed even for faults, so fault elements can be read.
	 */
	private static Document soap(String body, int status) throws Exception {
		String env = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:e=\"" + NS + "\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
		HttpResponse<byte[]> r = send(base + "/EloService", "text/xml; charset=utf-8", env.getBytes(StandardCharsets.UTF_8));
		assertEquals(new String(r.body(), StandardCharsets.UTF_8), status, r.statusCode());
		return parse(r.body());
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Returns the text of the first element with this namespace and local name, and throws
	 * NullPointerException when there is none. An empty namespace matches unqualified elements
	 * such as faultcode.
	 */
	private static String text(Document doc, String ns, String name) {
		return doc.getElementsByTagNameNS(ns, name).item(0).getTextContent();
	}

	/** Creates an Invoice document below /Invoices/<folder> as jdoe; returns its GUID. */
	private static String createInvoice(String sid, String folder, String invNo) throws Exception {
		// The userName field carries the session id rather than a name. targetArcPath is the
		// folder the document is filed under.
		JsonObject ret = json("createUpdate", "{\"userName\":\"" + sid + "\",\"eloObject\":{\"short\":\"Invoice " + invNo
				+ "\",\"maskId\":\"Invoice\",\"targetArcPath\":\"/Invoices/" + folder + "\",\"metadata\":{\"mapData\":["
				+ "{\"key\":\"INVNO\",\"value\":\"" + invNo + "\"},{\"key\":\"CUSTOMER\",\"value\":\"ACME\"}]}}}");
		return ret.get("id").getAsString();
	}

	private static JsonObject details(String sid, String guid) throws Exception {
		// The GUID is URL-encoded into the query. Setting allversions makes the reply include
		// docVersions, which fileTransfer reads.
		return JsonParser.parseString(get(base + "/EloService/json/queryDetails?username=" + sid + "&eloobject_id=" + enc(guid)
				+ "&eloobject_allversions=true")).getAsJsonObject();
	}

	/**
	 * Scans the mapData list of key/value pairs linearly and returns null when the key is absent.
	 */
	private static String meta(JsonObject obj, String key) {
		for (var e : obj.getAsJsonObject("metadata").getAsJsonArray("mapData"))
			if (e.getAsJsonObject().get("key").getAsString().equals(key))
				return e.getAsJsonObject().get("value").getAsString();
		return null;
	}

	@Test
	public void wsdlAndSoapCall() throws Exception {
		// The schema embedded in the WSDL must itself compile; newSchema throws if the types are
		// inconsistent.
		Document wsdl = parse(get(base + "/EloService?wsdl").getBytes(StandardCharsets.UTF_8));
		Element schema = (Element) wsdl.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema").item(0);
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new DOMSource(schema));
		// The SOAP binding must list seven operations, and its address must be the service URL
		// under this test's base.
		assertEquals(7, wsdl.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "operation").getLength());
		assertEquals(base + "/EloService", ((Element) wsdl.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "address")
				.item(0)).getAttribute("location"));

		// A SOAP call may name the plain user instead of a session. The reply carries the new
		// object's id and an upload URL on the file transfer servlet.
		Document resp = soap("<e:createUpdate><e:userName>jdoe</e:userName><e:eloObject><e:short>SOAP 1</e:short>"
				+ "<e:maskId>Invoice</e:maskId><e:targetArcPath>/Invoices/soap</e:targetArcPath><e:xDate>2026-03-01T00:00:00Z</e:xDate>"
				+ "<e:metadata><e:mapData><e:key>INVNO</e:key><e:value>S1</e:value></e:mapData></e:metadata>"
				+ "</e:eloObject></e:createUpdate>", 200);
		String guid = text(resp, NS, "id");
		assertTrue(text(resp, NS, "uploadUrl").startsWith(base + "/EloFileTransfer?sessionid="));
		resp = soap("<e:queryDetails><e:userName>jdoe</e:userName><e:eloObject><e:id>" + guid + "</e:id></e:eloObject></e:queryDetails>", 200);
		assertEquals("SOAP 1", text(resp, NS, "short"));
		assertEquals("S1", text(resp, NS, "value"));
		// Checked only by prefix, because the stored time comes back with seconds and a zone
		// suffix that depend on formatting.
		assertTrue(text(resp, NS, "xDate").startsWith("2026-03-01T00:00"));

		// An unknown operation yields HTTP 500 with a client fault code.
		resp = soap("<e:noSuchOperation/>", 500);
		assertEquals("soap:Client", text(resp, "", "faultcode"));
	}

	@Test
	public void jsonAndRestCalls() throws Exception {
		String sid = sid("jdoe");
		String guid = createInvoice(sid, "json", "J1");
		// The search is restricted to this test's folder and to INVNO J1, so exactly the one
		// document just created must match.
		JsonObject search = json("searchObject", "{\"userName\":\"" + sid + "\",\"searchResultQuery\":{\"arcPath\":\"/Invoices/json\","
				+ "\"maskId\":\"Invoice\",\"criteria\":{\"mapData\":[{\"key\":\"INVNO\",\"value\":\"J1\"}]}}}");
		JsonArray hits = search.getAsJsonArray("objects");
		assertEquals(1, hits.size());
		assertEquals(guid, hits.get(0).getAsJsonObject().get("id").getAsString());
		assertEquals("Finished", search.get("resultStatus").getAsString());

		assertEquals("ACME", meta(details(sid, guid), "CUSTOMER"));
		// Updates the same id with a new CUSTOMER value. The umlaut checks that UTF-8 survives the
		// round trip through JSON and storage.
		json("createUpdate", "{\"userName\":\"" + sid + "\",\"eloObject\":{\"id\":\"" + guid + "\",\"short\":\"Invoice J1\","
				+ "\"maskId\":\"Invoice\",\"metadata\":{\"mapData\":[{\"key\":\"INVNO\",\"value\":\"J1\"},{\"key\":\"CUSTOMER\",\"value\":\"Gl\u00f6bex\"}]}}}");
		assertEquals("Gl\u00f6bex", meta(details(sid, guid), "CUSTOMER"));

		// REST: a plain user name; the file transfer URL points next to EloService
		JsonObject rest = JsonParser.parseString(get(base + "/EloService/rest/queryDetails?username=Administrator&eloobject_id=" + enc(guid)))
				.getAsJsonObject();
		assertEquals("Gl\u00f6bex", meta(rest, "CUSTOMER"));
		assertTrue(rest.get("uploadUrl").getAsString().startsWith(base + "/EloFileTransfer?"));
		// the apikey call hands out the session of that user
		assertEquals(sid, sid("jdoe"));
		// user infos of the users asked for
		JsonArray users = json("getUserInfos", "{\"userName\":\"" + sid + "\",\"userInfo\":{\"users\":[{\"name\":\"jdoe\"}]}}")
				.getAsJsonArray("users");
		assertEquals(1, users.size());
		assertEquals("jdoe", users.get(0).getAsJsonObject().get("name").getAsString());
		// API token of apiTokenDb.json instead of a session id; an unknown name is refused
		assertEquals("Gl\u00f6bex", meta(details("tok-jdoe-4711", guid), "CUSTOMER"));
		// A user name that is neither a session id nor a configured token gets 500.
		assertEquals(500, send(base + "/EloService/json/queryDetails?username=ab&eloobject_id=" + enc(guid), null, null).statusCode());
		// An operation the service does not offer, such as getClass, also gets 500.
		assertEquals(500, send(base + "/EloService/json/getClass?username=" + sid, null, null).statusCode());
	}

	@Test
	public void fileTransfer() throws Exception {
		String sid = sid("jdoe");
		String guid = createInvoice(sid, "files", "F1");
		String uploadUrl = details(sid, guid).get("uploadUrl").getAsString();
		// The non-ASCII letters check that the upload keeps the content byte for byte.
		byte[] content = "Invoice F1\n\u00e4\u00f6\u00fc\n".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream mp = new ByteArrayOutputStream();
		// A hand-built multipart body with the boundary XyZ: the part headers in ASCII, then the
		// raw content, then the closing delimiter.
		mp.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f1.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		mp.write(content);
		mp.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.US_ASCII));
		// The comment query parameter becomes the version comment asserted below.
		assertEquals(200, send(uploadUrl + "&comment=first", "multipart/form-data; boundary=XyZ", mp.toByteArray()).statusCode());

		JsonObject obj = details(sid, guid);
		// The uploaded file name is stored as the ELO_FNAME metadata entry.
		assertEquals("f1.txt", meta(obj, "ELO_FNAME"));
		JsonObject version = obj.getAsJsonArray("docVersions").get(0).getAsJsonObject();
		assertEquals("first", version.get("comment").getAsString());
		HttpResponse<byte[]> dl = send(version.get("downloadUrl").getAsString(), null, null);
		assertEquals(200, dl.statusCode());
		assertArrayEquals(content, dl.body());
		assertTrue(dl.headers().firstValue("Content-Disposition").get().startsWith("attachment; filename="));
		// An unknown session id on the file transfer servlet is refused with 401.
		assertEquals(401, send(base + "/EloFileTransfer?sessionid=nope&objectid=" + enc(guid), null, null).statusCode());
	}

	@Test
	public void schemaOfMask() throws Exception {
		// Asks for the document masks in descriptor serialization, which returns each mask with
		// its lines and an XML descriptor.
		JsonObject ret = json("getSchema", "{\"userName\":\"" + sid("jdoe") + "\",\"schemaInfo\":{\"queries\":"
				+ "[{\"type\":\"DocumentMask\",\"serializationType\":\"Descriptor\"}]}}");
		JsonObject invoice = null;
		for (var o : ret.getAsJsonArray("objects"))
			if (o.getAsJsonObject().get("name").getAsString().equals("Invoice"))
				invoice = o.getAsJsonObject();
		// The children follow the mask's line order. For each line, name holds the key and caption
		// the display name.
		JsonArray lines = invoice.getAsJsonArray("children");
		assertEquals("INVNO", lines.get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("Customer", lines.get(1).getAsJsonObject().get("caption").getAsString());
		// The descriptor arrives as a JSON array of signed byte values. The loop rebuilds the
		// bytes of an XML document whose root element must be DocMask.
		JsonArray bytes = invoice.getAsJsonObject("descriptor").getAsJsonArray("byteArray");
		byte[] xml = new byte[bytes.size()];
		for (int i = 0; i < xml.length; i++)
			xml[i] = bytes.get(i).getAsByte();
		assertEquals("DocMask", parse(xml).getDocumentElement().getNodeName());
		assertTrue(new String(xml, StandardCharsets.UTF_8).contains("<key>CUSTOMER</key>"));
	}

	@Test
	public void jsonGateway() throws Exception {
		String sid = sid("jdoe");
		createInvoice(sid, "gateway", "G1");
		// Reaches the server's session through the in-process singleton. substring(3) drops the
		// SID prefix to get the key the manager stores sessions under.
		EloSession session = EloSessionManager.getInstance((jakarta.servlet.ServletContext) null).findBySessionId(sid.substring(3));
		String ticket = session.getIxWrapper().getIx().getLoginResult().getClientInfo().getTicket();
		String folderId = session.getIxWrapper().lookupRepositoryPath("/Invoices/gateway", "/");
		// The gateway takes a login ticket and a parent folder id, and lists that folder's entries
		// as a JSON array with a Name field.
		JsonArray sords = JsonParser.parseString(get(base + "/EloJSONGateway?ticket=" + ticket + "&parentid=" + folderId)).getAsJsonArray();
		assertEquals(1, sords.size());
		assertEquals("Invoice G1", sords.get(0).getAsJsonObject().get("Name").getAsString());
		// Without a ticket the gateway answers 403.
		assertEquals(403, send(base + "/EloJSONGateway?parentid=" + folderId, null, null).statusCode());
	}

	/** A present elosoap.lic never validates with the licence stand-in; without it the version date counts. */
	@Test
	public void licenceRefusesLogin() throws Exception {
		// Uses a copy of conf, so the running server's configuration never gets a licence file.
		File conf = tmp.resolve("licconf").toFile();
		FileUtils.copyDirectory(tmp.resolve("conf").toFile(), conf);
		Files.writeString(conf.toPath().resolve("elosoap.lic"), "not a certificate");
		// A separate session manager reads the copied configuration. Try-with-resources closes it
		// even when the expected exception leaves the block.
		try (EloSessionManager mgr = new EloSessionManager(null, conf.getPath())) {
			mgr.querySession("jdoe", false);
			fail("session despite an invalid licence");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Licence verification is not available"));
		}
		Files.delete(conf.toPath().resolve("elosoap.lic"));
		// VALID_THROUGH is a mutable static. It is saved here and restored in finally, so later
		// tests in the same JVM see the original value.
		String validThrough = EloGlobals.VALID_THROUGH;
		try (EloSessionManager mgr = new EloSessionManager(null, conf.getPath())) {
			assertEquals("jdoe", mgr.querySession("jdoe", false).getUserName());
			// A past value makes the next login fail, after the first login in this block has
			// shown that a session can be opened without a licence file.
			EloGlobals.VALID_THROUGH = "20200101";
			mgr.querySession("Administrator", false);
			fail("session of an expired version");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Version expired"));
		} finally {
			EloGlobals.VALID_THROUGH = validThrough;
		}
	}
}
