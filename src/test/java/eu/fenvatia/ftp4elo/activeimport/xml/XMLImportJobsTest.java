package eu.fenvatia.ftp4elo.activeimport.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.SearchQuery;

/**
 * The jobs of the XML import, run through the import dirs of a test installation (see
 * XMLImportHome) with the shipped rules, and checked in the stand-in repository's files.
 */
public class XMLImportJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Replaced before each test, so no test sees another's repository or database.
	 */
	private XMLImportHome h;

	@Before
	public void setUp() throws Exception {
		h = new XMLImportHome(tmp.getRoot());
	}

	/**
	 * One run of import dir 0 over two meta files, which leaves two stored invoices and two export
	 * rows.
	 */
	private void importTwo() throws Exception {
		h.meta("a", "ACME", "4711", "1250", "paid");
		h.meta("b", "Bolt", "4712", "80", "open");
		h.run(0);
	}

	/**
	 * Looks the parent up by id among all stored objects. Optional.get throws
	 * NoSuchElementException if no object has that id.
	 */
	private String parentName(JsonObject o) throws Exception {
		int parentId = o.getAsJsonObject("sord").get("parentId").getAsInt();
		return h.objects().stream().filter(p -> p.getAsJsonObject("sord").get("id").getAsInt() == parentId)
				.findFirst().get().getAsJsonObject("sord").get("name").getAsString();
	}

	@Test
	public void job1MetaFilesLandInTheRuleFoldersAndOneWithoutCustomerBecomesErr() throws Exception {
		h.meta("a", "ACME", "4711", "1250", "paid");
		h.meta("b", "Bolt", "4712", "80", "open");
		// The null customer leaves the customer key out of the meta file, and that is what turns
		// this entry into an error.
		h.meta("c", null, "4713", "10", "none");
		ImportDir dir = h.run(0);
		JsonObject a = h.object("Invoice 4711");
		assertEquals("ACME", parentName(a));
		assertEquals("Invoices", parentName(h.object("ACME")));
		assertEquals("Bolt", parentName(h.object("Invoice 4712")));
		// The meta keys customer, invno and amount end up as the mask fields CUSTOMER, INVNO and
		// AMOUNT.
		assertEquals("4711|ACME|1250", XMLImportHome.key(a, "INVNO") + "|" + XMLImportHome.key(a, "CUSTOMER") + "|" + XMLImportHome.key(a, "AMOUNT"));
		// The note value is stored as the first entry of the object's map "objekte".
		assertEquals("paid", a.getAsJsonObject("maps").getAsJsonArray("objekte").get(0).getAsJsonObject().get("value").getAsString());
		JsonArray versions = a.getAsJsonArray("versions");
		assertEquals(1, versions.size());
		assertEquals("Imported from a.xml", versions.get(0).getAsJsonObject().get("comment").getAsString());
		// The archivedir "archive" from server.xml receives both the meta file and the document of
		// each imported entry.
		List<String> archived = Arrays.asList(new File(h.in, "archive").list());
		assertTrue(archived.containsAll(Arrays.asList("a.xml", "a.pdf", "b.xml", "b.pdf")));
		// The failed meta file is renamed to .err and its document stays in place; neither goes to
		// the archive.
		assertTrue(new File(h.in, "c.xml.err").isFile());
		assertTrue(new File(h.in, "c.pdf").isFile());
		assertNull(h.object("Invoice 4713"));
		// Only a and b count as imports; c counts as the one error.
		assertEquals(2, dir.getImportCount());
		assertEquals(1, dir.getErrorCount());
	}

	@Test
	public void job2SecondMetaFileUpdatesTheStoredObject() throws Exception {
		importTwo();
		// The same invoice number 4711 makes this an update of the stored object rather than a
		// second object.
		h.meta("a2", "ACME", "4711", "1300", "reminder");
		h.run(0);
		long invoices = h.objects().stream().filter(o -> o.getAsJsonObject("sord").get("name").getAsString().equals("Invoice 4711")).count();
		assertEquals(1, invoices);
		JsonObject a = h.object("Invoice 4711");
		assertEquals("1300", XMLImportHome.key(a, "AMOUNT"));
		assertEquals("reminder", a.getAsJsonObject("maps").getAsJsonArray("objekte").get(0).getAsJsonObject().get("value").getAsString());
		// The first import plus the update gives two versions.
		assertEquals(2, a.getAsJsonObject().getAsJsonArray("versions").size());
		assertTrue(new File(h.in, "archive/a2.xml").isFile());
		// the update's export row carries the new values, not the stored object's
		assertTrue(h.exportRows().toString(), h.exportRows().contains("4711|ACME|1300|" + a.getAsJsonObject("sord").get("guid").getAsString()));
		// The update must not leave the object locked.
		assertFalse(a.has("lockUser") && !a.get("lockUser").isJsonNull());
		// the update is no new document: the approval workflow of the first import is the only one
		assertEquals(1, h.state().getAsJsonArray("workflows").size());
	}

	@Test
	public void job3DatabaseExportWritesARowPerImport() throws Exception {
		importTwo();
		String guidA = h.object("Invoice 4711").getAsJsonObject("sord").get("guid").getAsString();
		String guidB = h.object("Invoice 4712").getAsJsonObject("sord").get("guid").getAsString();
		// Rows come back ordered by invno, and each carries the stored object's guid.
		assertEquals(Arrays.asList("4711|ACME|1250|" + guidA, "4712|Bolt|80|" + guidB), h.exportRows());
	}

	@Test
	public void job4WorkflowStartsOnlyWhereTheRulesAskForOne() throws Exception {
		importTwo();
		JsonArray flows = h.state().getAsJsonArray("workflows");
		// With the shipped rules only invoice 4711 gets a workflow; its name carries the number
		// and objId points to the stored object.
		assertEquals(1, flows.size());
		JsonObject wf = flows.get(0).getAsJsonObject();
		assertEquals("Approve invoice 4711", wf.get("name").getAsString());
		assertEquals(h.object("Invoice 4711").getAsJsonObject("sord").get("id").getAsString(), wf.get("objId").getAsString());
	}

	@Test
	public void job5SimulationWritesASimfileAndStoresNothing() throws Exception {
		importTwo();
		// These snapshots let the end of the test prove that the simulation changed nothing.
		String before = h.objects().toString();
		List<String> rows = h.exportRows();
		// two entries: an update of the stored 4711 and a new 4713
		File meta = h.meta("s", "ACME", "4711", "1300", "paid");
		String xml = new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8);
		// Copies the whole metadocument element, changes 4711 to 4713 and ACME to Coil, and
		// inserts the copy before the closing tag, so the file holds two entries.
		Files.write(meta.toPath(), xml.replace("</metadocuments>", xml.substring(xml.indexOf("<metadocument>"), xml.indexOf("</metadocuments>"))
				.replace("4711", "4713").replace("ACME", "Coil") + "</metadocuments>").getBytes(StandardCharsets.UTF_8));
		// Starts XMLImportAction's main method in a new JVM with this test's classpath, the conf
		// dir and the meta file. Its output goes to main.log and TMP points into the home dir, and
		// exit code 0 is required.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), XMLImportAction.class.getName(), "/c", h.conf.getPath(), "/d", "0", "/a", "0", "/i", meta.getPath()));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(h.home, "main.log"));
		pb.environment().put("TMP", h.home.getPath());
		assertEquals(0, pb.start().waitFor());
		// The simulation writes its report beside the meta file as "<meta file>.simfile" and
		// leaves the meta file itself in place.
		File sim = new File(meta.getPath() + ".simfile");
		assertTrue(sim.isFile());
		String simXml = new String(Files.readAllBytes(sim.toPath()), StandardCharsets.UTF_8);
		assertTrue(simXml.contains("Parsing meta data expressions") && simXml.contains("ACME") && simXml.contains("Coil") && simXml.contains("Database exports"));
		assertTrue(meta.isFile());
		// the repository (no lock left on 4711) and the export table are as they were
		assertEquals(before, h.objects().toString());
		assertEquals(rows, h.exportRows());
	}

	@Test
	public void job6ExportActionDownloadsTheStoredDocuments() throws Exception {
		importTwo();
		File target = new File(h.home, "exported");
		// The export request selects documents by mask "Invoice" and names the target folder.
		Files.write(new File(h.out, "export.xml").toPath(), ("<metadocuments><metadocument><maskid>Invoice</maskid><exportpath>" + target
				+ "</exportpath></metadocument></metadocuments>").getBytes(StandardCharsets.UTF_8));
		h.run(1);
		// The request file is consumed by the run.
		assertFalse(new File(h.out, "export.xml").exists());
		// The run writes one subfolder into the target, holding each exported document as
		// "Document$<id>.pdf".
		File[] runs = target.listFiles();
		assertEquals(1, runs.length);
		String[] names = runs[0].list();
		Arrays.sort(names);
		String idA = h.object("Invoice 4711").getAsJsonObject("sord").get("id").getAsString();
		String idB = h.object("Invoice 4712").getAsJsonObject("sord").get("id").getAsString();
		assertArrayEquals(new String[] { "Document$" + idA + ".pdf", "Document$" + idB + ".pdf" }, names);
		// The first sorted name is a's document, whose content was written by meta as "%PDF a".
		assertEquals("%PDF a", new String(Files.readAllBytes(new File(runs[0], names[0]).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void job7SearchQueryFindsStoredObjectsByIndexFields() throws Exception {
		importTwo();
		// The criteria ask for mask Invoice with INVNO equal to 4712.
		String params = "<parameters><maskname>Invoice</maskname><criteria><key name=\"INVNO\" value=\"4712\"/></criteria></parameters>";
		SearchQuery sq = SearchQuery.fromParameters(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(params.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		ELOIXConfig cfg = new ELOIXConfig();
		cfg.setRepositoryUrl(h.repo.toURI().toString());
		cfg.setUserName("Administrator");
		cfg.setPassword("elo");
		ELOIXWrapper w = new ELOIXWrapper(cfg);
		// The connection is checked before getIx() is used for the search.
		w.checkConnection();
		// Fetches at most 100 hits with the lean member set; only the name is checked.
		FindResult fr = w.getIx().ix().findFirstSords((FindInfo) sq.getFindInfo(), 100, SordC.mbLean);
		List<String> names = new ArrayList<String>();
		for (Sord s : fr.getSords())
			names.add(s.getName());
		assertEquals(Arrays.asList("Invoice 4712"), names);
	}
}
