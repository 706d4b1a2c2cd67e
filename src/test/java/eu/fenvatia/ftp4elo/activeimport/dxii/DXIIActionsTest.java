/*
 * Runs the three DX II actions through import dirs. The import test lays out an exchange dir with
 * a finished stack (folder, Export.xml, page and trigger file) and a trigger that has no folder.
 * It checks the meta file, the moved stack and the renamed triggers. The export test imports two
 * ACME invoices, points the action at their folder, and checks the stack dirs, triggers, PDFs and
 * updated fields. The sync test checks only the logged installation message.
 */
package eu.fenvatia.ftp4elo.activeimport.dxii;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.meta;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.read;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

/** The DX II exchange actions: import of an Export.xml stack, export of a folder's documents, sync check. */
public class DXIIActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stackDocumentsBecomeMetaFilesAndTheStackIsMovedAndAStackWithoutFolderFails() throws Exception {
		// done lies next to exchange, not inside it, and serves as the move target.
		File in = tmp.newFolder("dxiiimport"), exchange = tmp.newFolder("exchange"), done = new File(exchange.getParentFile(), "done");
		File page = write(exchange, "S1.2024/0001.tif", "II*");
		// The stack's $RecipientNo attribute and its StackID must reach the document's metadata,
		// with the '$' dropped. The page path is absolute, so the meta file can point straight at
		// it.
		write(exchange, "S1.2024/Export.xml", "<STACK StackID=\"S1.2024\"><ATTRIBUTES><KeyValuePair Key=\"$RecipientNo\" Value=\"ACME\"/></ATTRIBUTES>"
				+ "<PROCESS><DOCUMENT Class=\"Invoice\"><FIELD Name=\"INVNO\" Value=\"4711\"/><PAGE Path=\"" + page + "\"/></DOCUMENT></PROCESS></STACK>");
		// Each .sf_export_finished file marks a stack as ready. S2 has no folder, so its trigger
		// should get .elo_import_error appended. S1's trigger moves to done with
		// .elo_import_finished appended.
		write(exchange, "S1.2024.sf_export_finished", "");
		write(exchange, "S2.sf_export_finished", "");
		XMLImportHome h = new XMLImportHome(tmp.newFolder("home"), importDir("dxiiimport", in, DXIIImportAction.class.getName(),
				"<exchangedir>" + exchange + "</exchangedir><movedir>" + done + "</movedir>"));
		// The home is new, so the shipped docx.xsl is copied into its conf dir before the action
		// runs.
		Files.copy(new File("res/conf/docx.xsl").toPath(), new File(h.conf, "docx.xsl").toPath());
		h.run(2);

		// Documents are numbered from 0001 in the meta file name. The mask comes from DOCUMENT's
		// Class attribute and INVNO from its FIELD.
		XMLMetaDocument doc = meta(new File(in, "Document$0001.xml"));
		assertEquals("Invoice|4711|ACME|S1.2024", doc.getMaskId() + "|" + doc.getMetaKey("INVNO") + "|" + doc.getMetaKey("RecipientNo") + "|" + doc.getMetaKey("StackID"));
		assertEquals(page, doc.getDocFile()[0]);
		assertTrue(new File(done, "S1.2024/Export.xml").isFile());
		assertTrue(new File(done, "S1.2024.sf_export_finished.elo_import_finished").isFile());
		assertTrue(new File(exchange, "S2.sf_export_finished.elo_import_error").isFile());
	}

	@Test
	public void documentsOfAFolderBecomeStacksAndGetTheirFieldsUpdated() throws Exception {
		File out = tmp.newFolder("dxiiexport");
		XMLImportHome h = new XMLImportHome(tmp.newFolder("home"), importDir("dxiiexport", out, DXIIExportAction.class.getName(),
				"<mandatoryfieldname>CUSTOMER</mandatoryfieldname><updatefields>AMOUNT¶0</updatefields>"));
		h.meta("a", "ACME", "4711", "1250", null);
		h.meta("b", "ACME", "4712", "80", null);
		h.run(0);
		// The folder id exists only after run(0) has imported the two invoices. It is therefore
		// put into the action's parameters at run time instead of the dir XML.
		String folderId = h.object("ACME").getAsJsonObject("sord").get("id").getAsString();
		h.importDir(2).actions().get(0).parameters().put("repositoryobjectid", folderId);
		h.run(2);

		// There is one .SF_IMPORT_START trigger per exported document, and its name minus that
		// suffix is the stack dir.
		String[] triggers = out.list((d, n) -> n.endsWith(".SF_IMPORT_START"));
		assertEquals(Arrays.toString(triggers), 2, triggers.length);
		for (String t : triggers) {
			File stack = new File(out, t.substring(0, t.length() - ".SF_IMPORT_START".length()));
			// A stack name holds the user, a date and a time as 8 and 6 digits, and the CUSTOMER
			// value in lower case.
			assertTrue(stack.getName(), stack.getName().matches("SFB_Administrator_\\d{8}_\\d{6}_acme_.*"));
			String xml = read(new File(stack, "import.xml"));
			assertTrue(xml, xml.contains("<KeyValuePair Key=\"$RecipientNo\" Value=\"ACME\"/>"));
			// LocationID names the PDF inside the stack dir. The greedy regex keeps the value of
			// the last LocationID in import.xml.
			String pdf = xml.replaceAll("(?s).*LocationID=\"([^\"]+)\".*", "$1");
			assertTrue(read(new File(stack, pdf)).startsWith("%PDF "));
		}
		assertEquals("0|0", XMLImportHome.key(h.object("Invoice 4711"), "AMOUNT") + "|" + XMLImportHome.key(h.object("Invoice 4712"), "AMOUNT"));
	}

	@Test
	public void syncOnlyChecksTheDXInstallation() throws Exception {
		// A ListAppender on the action's logback logger captures what it logs, so the first event
		// can be compared.
		ListAppender<ILoggingEvent> logged = new ListAppender<ILoggingEvent>();
		logged.start();
		((Logger) LoggerFactory.getLogger(DXIISyncAction.class)).addAppender(logged);
		new XMLImportHome(tmp.newFolder("home"), importDir("dxiisync", tmp.newFolder("dxiisync"), DXIISyncAction.class.getName(), "")).run(2);
		// The expected message depends on whether SF_INSTALL_DIR is set in the environment running
		// the test.
		String expected = System.getenv("SF_INSTALL_DIR") == null ? "Environment variable SF_INSTALL_DIR not set" : "Cannot find MatchingDBImporter.exe/SFControl.exe";
		assertEquals(expected, logged.list.get(0).getFormattedMessage());
		// The sync dir stays empty, because the action only checks and logs.
		assertFalse(new File(tmp.getRoot(), "dxiisync").list().length > 0);
	}
}
