/*
 * Runs MailDownloadAction against two GreenMail IMAP servers on free loopback ports: dave gets two
 * messages and erin gets one, and each mailbox is read by an extra import dir of a test
 * installation. Import dirs 2 and 3 are run once each. The test then checks that every message was
 * saved as "<Message-ID>.eml" in its dir. It also checks that dave's inbox was emptied into folder
 * "Done" and that erin's inbox, which has no move folder, was emptied by deletion.
 */
package eu.fenvatia.ftp4elo.activeimport.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;

/**
 * MailDownloadAction against two in-process GreenMail IMAP servers (two import dirs with other
 * ports, so each needs a session of its own): move to a folder, and delete.
 */
public class MailDownloadActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Port 0 leaves the choice of port to the system, so importDir can read the real port only
	 * after start().
	 */
	private final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
	private final GreenMail greenMail2 = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));

	/**
	 * Runs after every test, including a failed one, so neither server keeps its port or threads.
	 */
	@After
	public void stop() {
		greenMail.stop();
		greenMail2.stop();
	}

	@Test
	public void savesMessagesAndMovesOrDeletesThem() throws Exception {
		greenMail.start();
		greenMail2.start();
		// The password "secret" must match the one that importDir writes into each action.
		GreenMailUser dave = greenMail.setUser("dave@localhost", "dave", "secret");
		GreenMailUser erin = greenMail2.setUser("erin@localhost", "erin", "secret");
		for (String id : new String[] { "m1@test", "m2@test" })
			dave.deliver(GreenMailUtil.newMimeMessage("Message-ID: <" + id + ">\r\nSubject: " + id + "\r\n\r\nbody " + id + "\r\n"));
		erin.deliver(GreenMailUtil.newMimeMessage("Message-ID: <m3@test>\r\nSubject: m3\r\n\r\nbody m3\r\n"));

		File moveIn = tmp.newFolder("mailmove"), deleteIn = tmp.newFolder("maildelete");
		// The installation's own two import dirs take indexes 0 and 1, so these two become 2 and
		// 3. Only the first one gets a move folder, which is why erin's dir falls back to
		// deleting.
		XMLImportHome h = new XMLImportHome(tmp.newFolder("home"), importDir("mailmove", moveIn, greenMail, "dave", "<movetofoldername>Done</movetofoldername>")
				+ importDir("maildelete", deleteIn, greenMail2, "erin", ""));
		h.run(2);
		h.run(3);

		assertTrue(read(new File(moveIn, "m1@test.eml")).contains("body m1@test"));
		assertTrue(read(new File(moveIn, "m2@test.eml")).contains("body m2@test"));
		assertTrue(read(new File(deleteIn, "m3@test.eml")).contains("body m3"));
		ImapHostManager imap = greenMail.getManagers().getImapHostManager();
		// The inbox is empty and "Done" holds 2 messages, so the messages were moved rather than
		// copied.
		assertEquals(0, imap.getInbox(dave).getMessageCount());
		assertEquals(2, imap.getFolder(dave, "Done").getMessageCount());
		assertEquals(0, greenMail2.getManagers().getImapHostManager().getInbox(erin).getMessageCount());
	}

	/**
	 * Builds one importdir element for server.xml, and reads the server's bound IMAP port, so it
	 * must be called after start().
	 */
	private static String importDir(String alias, File path, GreenMail server, String user, String params) {
		return "<importdir><alias>" + alias + "</alias><path>" + path + "</path><interval>30</interval><actions><action><classname>"
				+ MailDownloadAction.class.getName() + "</classname><hostname>127.0.0.1</hostname><port>" + server.getImap().getPort()
				+ "</port><provider>imap</provider><username>" + user + "</username><password>secret</password>"
				+ "<foldername>INBOX</foldername>" + params + "</action></actions></importdir>";
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
