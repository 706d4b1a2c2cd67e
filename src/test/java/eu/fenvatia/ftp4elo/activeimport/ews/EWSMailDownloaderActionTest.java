/*
 * Runs EWSMailDownloaderAction against an in-process EWS server whose mailbox is a folder tree of
 * .eml files. For purging it also uses the ELO repository of the test home. mail() builds the
 * mailbox before startEws(), and importDir() needs the started server for its URL, so that order
 * is fixed. The first test downloads, tags and moves or deletes mails. The second checks which
 * archived mails get purged, and @After stops the server.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.IXConnFactory;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import microsoft.exchange.standin.EWSStandInServer;

/**
 * EWSMailDownloaderAction through import dirs against the EWS stand-in (in-process, free port) and,
 * for the purge, the ELO stand-in repository of the test home.
 */
public class EWSMailDownloaderActionTest {

	/**
	 * The key mail() writes into the .props file of each Archive mail, holding 'tag-' plus the
	 * file's base name.
	 */
	private static final String TAG_KEY = "ext:a75b9c74-894e-46f1-90d7-417f356b7817:name:ECMObjectID";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EWSStandInServer ews;
	private File mailbox;

	@After
	public void stop() {
		// ews is null when a test fails before startEws(), hence the check.
		if (ews != null)
			ews.stop();
	}

	@Test
	public void downloadsMailsThenMovesOrDeletesThem() throws Exception {
		mailbox = tmp.newFolder("mailbox");
		// a1 has a PDF attachment, a3 will be ignored by the hook script, and s1 lies in a
		// subfolder the first dir does not search.
		mail("Inbox/a1.eml", "First mail", "doc.pdf", 0);
		mail("Inbox/a2.eml", "Second mail", null, 0);
		mail("Inbox/a3.eml", "skip me", null, 0);
		mail("Inbox/Sub/s1.eml", "Sub mail", null, 0);
		startEws();
		File moveIn = tmp.newFolder("ewsmail"), deleteIn = tmp.newFolder("ewsdelete");
		File deleteJson = tmp.newFile("delete.json");
		// The second dir's JSON config turns on deleteMails, which sends s1 to
		// RecoverableItemsDeletions instead of moving it.
		Files.write(deleteJson.toPath(), "{\"deleteMails\": true}".getBytes(StandardCharsets.UTF_8));
		XMLImportHome h = new XMLImportHome(tmp.newFolder("home"),
				importDir("ewsmail", moveIn, "<searchfolder>Inbox</searchfolder><tagmails>true</tagmails><metafiles>true</metafiles>"
						+ "<attachments>true</attachments><movefolder>MsgFolderRoot/Archive</movefolder><scriptfile>hook.js</scriptfile>")
						+ importDir("ewsdelete", deleteIn, "<searchfolder>Inbox/Sub</searchfolder><config>" + deleteJson + "</config>"));
		// The hook must be in h.conf before run(2). It marks the mail with subject 'skip me' as
		// ignored, so a3 stays in Inbox.
		Files.write(new File(h.conf, "hook.js").toPath(),
				"function handleItem(ctx) { if (ctx.isMail() && ctx.getItemName() == 'skip me') ctx.setIgnore(true); }".getBytes(StandardCharsets.UTF_8));
		h.run(2);
		h.run(3);

		// Two of the three Inbox mails are downloaded. The order of list() is unspecified, so both
		// meta files are concatenated before searching.
		String[] got = moveIn.list((d, n) -> n.endsWith(".eml"));
		assertEquals(2, got.length);
		String meta = read(new File(moveIn, got[0] + ".xml")) + read(new File(moveIn, got[1] + ".xml"));
		assertTrue(meta.contains("<key name=\"Subject\">First mail</key>") && meta.contains("<key name=\"Subject\">Second mail</key>"));
		assertTrue(meta.contains("_doc.pdf</attfile>") && meta.contains("<key name=\"FolderPath\">\\Inbox</key>"));
		// Downloaded file names start with the tag followed by '_'. The prefix is therefore the
		// value the meta must carry as ECMObjectID.
		String tag = got[0].substring(0, got[0].indexOf('_'));
		assertTrue(meta.contains("<key name=\"ECMObjectID\">" + tag + "</key>"));
		assertTrue(new File(moveIn, tag + "_bob.eml").isFile());
		assertEquals(1, moveIn.list((d, n) -> n.endsWith("_doc.pdf")).length);
		// MsgFolderRoot/Archive maps to the mailbox's Archive folder, where a1 and a2 end up. a3
		// stays in Inbox because the hook ignored it.
		assertArrayEquals(new String[] { "a1.eml", "a2.eml" }, names("Archive"));
		assertArrayEquals(new String[] { "a3.eml" }, names("Inbox"));
		assertEquals(1, deleteIn.list((d, n) -> n.endsWith(".eml")).length);
		assertArrayEquals(new String[] { "s1.eml" }, names("RecoverableItemsDeletions"));
	}

	/** Purged (soft-deleted) is only a mail old enough whose tag has exactly one ELO document. */
	@Test
	public void purgesOldMailsWithOneArchivedDocument() throws Exception {
		mailbox = tmp.newFolder("mailbox");
		// 40 days is past the 30-day minimum age set below, but 0 days is not.
		mail("Archive/m1.eml", "archived", null, 40);
		mail("Archive/m2.eml", "not archived", null, 40);
		mail("Archive/m3.eml", "too new", null, 0);
		mail("Archive/m4.eml", "archived twice", null, 40);
		startEws();
		File purgeIn = tmp.newFolder("ewspurge");
		File purgeJson = tmp.newFile("purge.json");
		Files.write(purgeJson.toPath(), "{\"download\": false}".getBytes(StandardCharsets.UTF_8));
		XMLImportHome h = new XMLImportHome(tmp.newFolder("home"), importDir("ewspurge", purgeIn,
				"<searchfolder>MsgFolderRoot/Archive</searchfolder><purge>1</purge><purgeminageindays>30</purgeminageindays><config>" + purgeJson + "</config>"));
		// The E-Mail mask is written into config.json before the IX connection is opened and sords
		// of that mask are created.
		addMailMask(new File(h.repo, "config.json"));
		IXConnFactory f = new IXConnFactory(h.repo.toURI().toString(), "test", "1");
		IXConnection conn = f.create("Administrator", "elo", "test", null);
		// ELO documents per tag: m1 once, m3 once, m4 twice, m2 none. Only m1 is old enough and
		// has exactly one document, so only m1 is purged.
		for (String tag : new String[] { "tag-m1", "tag-m3", "tag-m4", "tag-m4" }) {
			Sord s = conn.ix().createSord("1", "E-Mail", EditInfoC.mbSord).getSord();
			s.setName(tag);
			ObjKey k = new ObjKey();
			k.setName("ELOOUTL3");
			// The tag goes into ELOOUTL3, the field the added mask defines.
			k.setData(new String[] { tag });
			s.setObjKeys(new ObjKey[] { k });
			conn.ix().checkinSord(s, SordC.mbLean, LockC.NO);
		}
		conn.close();
		f.done();
		h.run(2);

		assertArrayEquals(new String[] { "m2.eml", "m3.eml", "m4.eml" }, names("Archive"));
		assertArrayEquals(new String[] { "m1.eml" }, names("RecoverableItemsDeletions"));
	}

	private void startEws() throws Exception {
		ews = new EWSStandInServer(mailbox, "bob", "secret");
		ews.start(0);
	}

	/**
	 * Reads ews.getUrl(), so call it only after startEws(). params go inside the action element,
	 * after the shared URL and credentials.
	 */
	private String importDir(String alias, File path, String params) {
		return "<importdir><alias>" + alias + "</alias><path>" + path + "</path><interval>30</interval><actions><action><classname>"
				+ EWSMailDownloaderAction.class.getName() + "</classname><ewsurl>" + ews.getUrl() + "</ewsurl>"
				+ "<username>bob</username><password>secret</password>" + params + "</action></actions></importdir>";
	}

	/** A mail file (with a tag "tag-<name>" when it lies in Archive), dated daysOld back. */
	private void mail(String path, String subject, String attachment, int daysOld) throws Exception {
		File f = new File(mailbox, path);
		f.getParentFile().mkdirs();
		String body = "From: alice@example.org\r\nTo: bob@example.org\r\nSubject: " + subject + "\r\nMessage-ID: <" + f.getName() + "@test>\r\n";
		if (attachment == null)
			body += "\r\nbody of " + subject + "\r\n";
		else
			body += "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nsee attachment\r\n--b\r\n"
					+ "Content-Type: application/pdf\r\nContent-Disposition: attachment; filename=" + attachment + "\r\n\r\n%PDF-1.4\r\n--b--\r\n";
		Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
		File props = new File(f.getPath() + ".props");
		if (path.startsWith("Archive/")) {
			Properties p = new Properties();
			// 'm1.eml' gives the tag 'tag-m1', which matches the tags checked into the repository
			// in the purge test.
			p.setProperty(TAG_KEY, "tag-" + f.getName().replace(".eml", ""));
			try (OutputStream out = new FileOutputStream(props)) {
				p.store(out, null);
			}
			// The arithmetic must be long: 40 days is 3,456,000,000 ms, which is above int's
			// maximum of 2,147,483,647.
			props.setLastModified(System.currentTimeMillis() - daysOld * 86400000L);
		}
		f.setLastModified(System.currentTimeMillis() - daysOld * 86400000L);
	}

	/** The ELO "E-Mail" mask with the tag field ELOOUTL3, under the GUID the downloader searches by default. */
	private static void addMailMask(File configJson) throws Exception {
		JsonObject c = JsonParser.parseString(read(configJson)).getAsJsonObject();
		// The mask is appended to the config's masks array, and the whole JSON is written back
		// over the file.
		c.getAsJsonArray("masks").add(JsonParser.parseString("{\"id\": 2, \"guid\": \"(E10E1000-E100-E100-E100-E10E10E10E32)\", \"name\": \"E-Mail\","
				+ " \"lines\": [{\"id\": 0, \"key\": \"ELOOUTL3\", \"name\": \"Mail tag\", \"type\": 0, \"min\": 0, \"max\": 255}],"
				+ " \"details\": {\"documentMask\": true, \"searchMask\": true}}"));
		Files.write(configJson.toPath(), c.toString().getBytes(StandardCharsets.UTF_8));
	}

	private String[] names(String folder) {
		// File.list order is unspecified, so the names are sorted for the array comparisons.
		String[] ret = new File(mailbox, folder).list((d, n) -> n.endsWith(".eml"));
		Arrays.sort(ret);
		return ret;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
