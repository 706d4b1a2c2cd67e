/*
 * Writes MIME messages with JavaMail into .eml files and checks how the mail import handles them.
 * The first test runs EMLImportAction through XMLImportHome with attachment extraction, a folder
 * per mail and signal files, then reads the written metadata, the extracted attachment and the
 * body back with EMLReader. The second serves a PDF from a local HTTP server and checks that
 * EMLReaderSession does not turn a link in a mail body into an attachment file.
 */
package eu.fenvatia.ftp4elo.activeimport.eml;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.meta;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.util.ByteArrayDataSource;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import com.sun.net.httpserver.HttpServer;

/** EMLImportAction with attachments into a signalled folder. */
public class EMLImportActionTest {

	/**
	 * A fresh folder per test, so the files asserted below come only from this test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mailGoesIntoAFolderWithHeadersAsMetadataAndItsAttachmentsLinked() throws Exception {
		File in = tmp.newFolder("eml");
		// A session built from empty properties is enough, as the message is only written to a
		// file and never sent.
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setSubject("Invoice 4711");
		msg.setFrom("billing@example.org");
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("see https://example.org/x");
		MimeBodyPart att = new MimeBodyPart();
		// The attachment bytes are a short text starting with %PDF, typed application/pdf; the
		// same text is read back from the extracted file below.
		att.setDataHandler(new DataHandler(new ByteArrayDataSource("%PDF invoice".getBytes(), "application/pdf")));
		att.setFileName("invoice.pdf");
		mp.addBodyPart(text);
		mp.addBodyPart(att);
		msg.setContent(mp);
		try (OutputStream os = new FileOutputStream(new File(in, "mail1.eml"))) {
			msg.writeTo(os);
		}
		// With createdirectories the mail lands in a folder named after the file without its
		// extension, and writesignalfiles leaves a .importdir marker beside that folder.
		new XMLImportHome(tmp.newFolder("home"), importDir("eml", in, EMLImportAction.class.getName(),
				"<extractattachments>true</extractattachments><createdirectories>true</createdirectories><writesignalfiles>true</writesignalfiles>")).run(2);

		File dir = new File(in, "mail1");
		XMLMetaDocument doc = meta(new File(dir, "mail1.eml.xml"));
		assertEquals("Invoice 4711|billing@example.org", doc.getMetaKey("Subject") + "|" + doc.getMetaKey("From"));
		// The first attachment is named after the mail file plus index 0 and the attachment's
		// extension, giving mail1.eml_0.pdf.
		assertEquals(new File(dir, "mail1.eml_0.pdf").getAbsoluteFile(), doc.getLinkedFiles().get(0).getAbsoluteFile());
		assertEquals("%PDF invoice", read(doc.getLinkedFiles().get(0)));
		// The mail itself is moved into its folder as well.
		assertTrue(new File(dir, "mail1.eml").isFile());
		assertTrue(new File(in, "mail1.importdir").isFile());
		// No intermediate .tmp file may remain next to the signal file once the run is done.
		assertFalse(new File(in, "mail1.tmp").exists());
		assertEquals("see https://example.org/x", new EMLReader(new File(dir, "mail1.eml")).getBody());
	}

	@Test
	public void linksOfAMailWithoutAttachmentsAreNotFetchedFromLocalAddresses() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the link in the mail
		// body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// The content length 4 matches the four bytes written next.
			x.sendResponseHeaders(200, 4);
			x.getResponseBody().write("%PDF".getBytes());
			x.close();
		});
		server.start();
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
			msg.setText("download http://127.0.0.1:" + server.getAddress().getPort() + "/invoice.pdf");
			File f = tmp.newFile("link.eml");
			try (OutputStream os = new FileOutputStream(f)) {
				msg.writeTo(os);
			}
			try (EMLReaderSession session = new EMLReaderSession(f, true)) {
				assertEquals(0, session.getAttachmentFiles().size());
			}
		} finally {
			// Stopping with delay 0 does not wait for exchanges still open.
			server.stop(0);
		}
	}
}
