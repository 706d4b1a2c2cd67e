/*
 * Runs the data gateway servlet in an embedded Tomcat on a free port and checks query output for
 * both configured sources, the error replies, and the JSON converter on its own. Before the
 * servlet starts, the demo table is loaded into PostgreSQL from the sample SQL script. The
 * PostgreSQL server must be reachable with the role named in the test, while SQLite needs no setup
 * here. get() folds each status and body into one string so that replies can be compared exactly.
 */
package eu.fenvatia.datagateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample data gateway (res/conf/dataSources.json, res/conf/queries, res/sdg) served at /sdg/sdg by an embedded
 * Tomcat, against its SQLite file and the PostgreSQL database sdgdemo on 127.0.0.1 (role sdg, made by .ci/run).
 */
public class DataGatewayTest {

	/**
	 * Expected JSON for the two cities, ordered by id whatever order the city parameters come in.
	 * A turnover of 9007199254740993, which is 2^53 + 1, only matches if big integers are written
	 * as exact digits and not through a double.
	 */
	private static final String BERLIN_DUBLIN = "[{\"id\":1,\"name\":\"Müller & Söhne\",\"city\":\"Berlin\",\"turnover\":9007199254740993,"
			+ "\"since\":\"2019-03-01\"},{\"id\":2,\"name\":\"O'Brien Ltd\",\"city\":\"Dublin\",\"turnover\":3000000000,\"since\":\"2021-11-30\"}]";

	private static Tomcat tomcat;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// the sample's table in PostgreSQL, as res/sdg/demo.sql says
		String sql = new String(Files.readAllBytes(new File("res/sdg/demo.sql").toPath()), StandardCharsets.UTF_8);
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/sdgdemo", "sdg", "sdgpass");
				Statement st = c.createStatement()) {
			// Line comments are removed first so that a ';' inside a comment cannot split a
			// statement. The rest is then split at every ';', and blank pieces are skipped.
			for (String s : sql.replaceAll("--[^\n]*\n", "").split(";")) {
				if (!s.isBlank()) st.execute(s);
			}
		}
		File tcBase = Files.createTempDirectory("sdgtest").toFile();
		tomcat = new Tomcat();
		tomcat.setBaseDir(tcBase.getAbsolutePath());
		// Port 0 picks a free port, and getConnector() creates the default connector, which must
		// exist before start().
		tomcat.setPort(0);
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", tcBase.getAbsolutePath());
		// Load on startup runs the servlet's init during start(), so a configuration error shows
		// up there and not on the first request.
		Tomcat.addServlet(ctx, "sdg", new DataGateway(new File("res/conf").getAbsolutePath())).setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/sdg/sdg", "sdg");
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/sdg/sdg?";
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** Returns "status body". */
	private static String get(String query) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + query).openConnection();
		int status = conn.getResponseCode();
		// Error statuses have their body on the error stream, which can be null. trim() drops
		// trailing newlines, so exact comparisons work.
		try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		}
	}

	@Test
	public void storedQueryOnBothSources() throws Exception {
		assertEquals("200 PING", get("ping"));
		// The queries listing must show the customers query with its alternative name and its
		// single parameter, city.
		assertTrue(get("action=queries"), get("action=queries").matches(
				"200 \\{\"ddi\":\\[\\{\"alternativeNames\":\\[\"clients\"\\],\"name\":\"customers\",.*\"parameters\":\\[\"city\"\\]\\}\\]\\}"));
		for (String config : new String[] { "sqlite", "postgres" }) {
			String exec = "action=exec&workspace=ddi&config=" + config;
			// Repeated city parameters fill the query's list of cities. The same request runs
			// against each config name.
			assertEquals(config, "200 " + BERLIN_DUBLIN, get(exec + "&query=customers&city=Berlin&city=Dublin"));
			// The XML output escapes < and > in text, and the root and record element names come
			// from the request.
			assertEquals(config, "200 <?xml version=\"1.0\" encoding=\"UTF-8\"?><customers><customer><id>3</id><name>Smith &lt;Co&gt;</name>"
					+ "<city>London</city></customer></customers>",
					get(exec + "&query=clients&city=London&format=xml&rootElement=customers&recordElement=customer"));
			// NULL columns stay null
			assertEquals(config, "200 [{\"id\":3,\"name\":\"Smith <Co>\",\"city\":\"London\",\"turnover\":null,\"since\":null}]",
					get(exec + "&query=customers&city=London"));
			// a quote in a value stays inside the SQL string
			assertEquals(config, "200 []", get(exec + "&query=customers&city=" + URLEncoder.encode("Dublin' OR '1'='1", "UTF-8")));
		}
		// a value bound for a numeric column compares as the quoted literal did
		Config postgres = new Config();
		postgres.setClassName("org.postgresql.Driver");
		postgres.setJdbcUrl("jdbc:postgresql://127.0.0.1:5432/sdgdemo");
		postgres.setUserName("sdg");
		postgres.setPassword("sdgpass");
		Query byId = new Query();
		// With addQuotes set, the {id} placeholder holds a string value. The row for id 2 must
		// still be found against the integer column.
		byId.setSql("SELECT name FROM customer WHERE id IN ({id})");
		byId.setAddQuotes(true);
		HashMap<String, String[]> id = new HashMap<String, String[]>();
		id.put("id", new String[] { "2" });
		// Both resources are closed in reverse order when the block ends.
		try (DBConnection db = new DBConnection(postgres); ResultAndStatement rs = db.executeQuery(byId, id, postgres)) {
			assertTrue(rs.getResultSet().next());
			assertEquals("O'Brien Ltd", rs.getResultSet().getString(1));
		}
		// After a reload, the city parameters in reverse order must still give the same id-ordered
		// output.
		assertEquals("200 Configuration reloaded", get("reload"));
		assertEquals("200 " + BERLIN_DUBLIN, get("action=exec&workspace=ddi&config=sqlite&query=customers&city=Dublin&city=Berlin"));
	}

	@Test
	public void refusals() throws Exception {
		String json = get("action=exec&workspace=nosuch&config=sqlite&query=customers&city=Berlin");
		// The body carries the message of the wrapped exception but no stack trace lines.
		assertTrue(json, json.startsWith("500 jakarta.servlet.ServletException: java.lang.Exception: Workspace nosuch invalid."));
		assertFalse(json, json.contains("\tat "));
		String xml = get("action=exec&workspace=nosuch&config=sqlite&query=customers&city=Berlin&format=xml");
		assertTrue(xml, xml.startsWith("500 jakarta.servlet.ServletException: java.lang.Exception: Workspace nosuch invalid."));
		String query = get("action=exec&workspace=ddi&config=sqlite&query=nosuch");
		assertTrue(query, query.startsWith("500 jakarta.servlet.ServletException: java.lang.Exception: Query nosuch invalid."));
	}

	@Test
	public void unreadableValueIsNullAndTheRowGoesOn() throws Exception {
		// An in-memory SQLite table whose BLOB column holds one byte. The converter must write
		// null for that value and still write the other columns of the row.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:"); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE doc (id INTEGER, content BLOB, name VARCHAR(10))");
			st.execute("INSERT INTO doc VALUES (1, x'00', 'a')");
			StringWriter json = new StringWriter();
			JSONConverter.convertToJSON(st.executeQuery("SELECT * FROM doc"), json, false, false, null, null);
			assertEquals("[{\"id\":1,\"content\":null,\"name\":\"a\"}]", json.toString());
		}
	}
}
