package eu.fenvatia.elo.easyapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;

public class ELOIXWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pathsFromAutoIndexAreLookedUpAndCreated() throws Exception {
		ELOIXWrapper w = StandInRepository.open(tmp.newFolder());
		ELOSord s = w.newDocument("Invoice", "1");
		s.setMetaValue("CUSTOMER", "ACME");
		s.setMetaValue("DOCDATE", "20240131");
		ELOArcPathCompiler compiler = new ELOArcPathCompiler();
		// The expected path takes ACME from CUSTOMER, and its last level 2024 matches the first
		// four characters of DOCDATE.
		String path = compiler.compile(w.getIx().ix().checkoutDocMask("Invoice", DocMaskC.mbAll, LockC.NO).getIndex(), s.getSord());
		assertEquals("¶Invoices¶ACME¶2024", path);
		// A bracketed literal joined with L4 gives CUSTNO=ACME, so here L4 yields the CUSTOMER
		// value.
		assertEquals("CUSTNO=ACME", compiler.compile("[CUSTNO=] + L4", s.getSord()));

		// Without the create flag the lookup must throw while the path is missing.
		try {
			w.lookupRepositoryPath(path, w.getDefaultDelimiter());
			fail("path does not exist yet");
		} catch (Exception expected) {
		}
		// With true the missing levels are created, and the id of the last level is returned; the
		// checks below read its name and its parent's name.
		String id = w.lookupRepositoryPath(path, w.getDefaultDelimiter(), true);
		Sord folder = w.getIx().ix().checkoutSord(id, SordC.mbLean, LockC.NO);
		assertEquals("2024", folder.getName());
		assertEquals("ACME", w.getIx().ix().checkoutSord(w.getParentID(id), SordC.mbLean, LockC.NO).getName());
		// found again, without regard to case or delimiter, and not created twice
		assertEquals(id, w.lookupRepositoryPath("¶invoices¶acme¶2024", "¶"));
		assertEquals(id, w.createRepositoryPath("/Invoices/ACME/2024", "/"));
		// getSordId turns the id string returned by createRepositoryPath into the same value as
		// the folder's getId.
		assertEquals(folder.getId(), w.getSordId(w.createRepositoryPath("/Invoices/ACME/2024", "/")));
	}

	@Test
	public void storeDocumentThenNewVersion() throws Exception {
		File dir = tmp.newFolder();
		ELOIXWrapper w = StandInRepository.open(dir);
		File first = new File(dir, "scan.txt");
		Files.write(first.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		String parent = w.createRepositoryPath("¶In", "¶");
		// Field names and values are passed as parallel arrays, the parent is the id from
		// createRepositoryPath, and the result is the new object's guid.
		String guid = w.storeDocument(first, null, "", null, "", "", "Invoice", new String[] { "INVNO" }, new String[] { "4711" }, parent, "");

		assertEquals(guid, w.findFirstSord("INVNO", "4711", "Invoice"));
		assertEquals("", w.findFirstSord("INVNO", "4712", null));
		// A hit under another mask counts as no hit and also gives an empty string.
		assertEquals("", w.findFirstSord("INVNO", "4711", "Gen2"));
		assertArrayEquals(new String[] { guid }, w.findIdsByIndex(new String[] { "INVNO" }, new String[] { "4711" }, "Invoice", "scan"));
		// findIdsByIndex also filters by short name: scan matches, other does not.
		assertEquals(0, w.findIdsByIndex(new String[] { "INVNO" }, new String[] { "4711" }, null, "other").length);
		Sord sord = w.getIx().ix().checkoutSord(guid, SordC.mbLean, LockC.NO);
		// The short name is the file name without its extension, while ELO_FNAME keeps the full
		// file name.
		assertEquals("scan", sord.getName());
		assertEquals(w.getSordId(parent), sord.getParentId());
		assertEquals("scan.txt", new ELOSord(sord, w).getMetaValue("ELO_FNAME"));

		File second = new File(dir, "scan2.pdf");
		Files.write(second.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		// A new version keeps the guid; afterwards the extension follows the new file, and the
		// version and comment are the ones passed here.
		assertEquals(guid, w.storeDocumentVersion(guid, second, null, "2", "changed"));
		ELODocumentInfo info = new ELODocumentInfo();
		w.getDocumentURL(guid, null, info);
		assertEquals("pdf", info.getExtension());
		assertEquals("2", info.getVersion());
		assertEquals("changed", info.getComment());
		try (ELODocumentInputStream in = w.downloadDocumentAsStream(guid)) {
			assertEquals("second", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("second", new String(Files.readAllBytes(w.downloadDocument(guid).toPath()), StandardCharsets.UTF_8));
		// The document now holds two versions: the first upload and this one.
		assertEquals(2, w.getIx().ix().checkoutDoc(guid, "-1", EditInfoC.mbSordDoc, LockC.NO).getDocument().getDocs().length);
		// the lock taken for the new version is released again
		w.setKeywordingFormElement(guid, "INVNO", "4712");
		assertEquals(guid, w.findFirstSord("INVNO", "4712", "Invoice"));
	}

	@Test
	public void groupsFileCacheAndTicketSession() throws Exception {
		File dir = tmp.newFolder();
		ELOIXWrapper w = StandInRepository.open(dir);
		// True when the user belongs to at least one of the listed groups: clerks matches, while
		// Other alone does not.
		assertTrue(w.isMemberOf("administrator", new String[] { "Other", "clerks" }));
		assertFalse(w.isMemberOf("Administrator", new String[] { "Other" }));
		// An unknown user name yields -1.
		assertEquals(-1, w.lookupUserName("nobody"));
		w.updateFileCacheEntry("ddi4eloConfig.zip", new ByteArrayInputStream(new byte[] { 1, 2 }));
		// The entry is written as a file under filecache in the repository folder, with exactly
		// the stream's bytes.
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(dir, "filecache/ddi4eloConfig.zip").toPath()));
		// a ticket of this session opens a second session
		ELOIXConfig cfg = (ELOIXConfig) w.getConfig().clone();
		// The config is a clone, so setting the ticket leaves the first wrapper's config
		// untouched.
		cfg.setTicketId(w.getIx().getLoginResult().getClientInfo().getTicket());
		ELOIXWrapper w2 = new ELOIXWrapper(cfg);
		w2.checkConnection();
		// The second session runs as the ticket's user, id 0.
		assertEquals(0, w2.getActiveUserId());
		w2.logout();
		// A second logout on an ended session must not throw.
		w2.logout();
		cfg.setTicketId("invalid");
		try {
			// An unknown ticket must make checkConnection fail.
			new ELOIXWrapper(cfg).checkConnection();
			fail("invalid ticket");
		} catch (Exception expected) {
		}
	}
}
