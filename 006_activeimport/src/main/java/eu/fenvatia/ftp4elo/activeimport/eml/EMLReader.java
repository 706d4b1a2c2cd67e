package eu.fenvatia.ftp4elo.activeimport.eml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Reads an .eml file (a MIME message): its attachments and its text body. A part counts as an
 * attachment when it is marked as one or carries a file name; the body is the first text/plain
 * part that is no attachment, else the first text/html one.
 */
public class EMLReader {

	private final MimeMessage message;
	private final ArrayList<EMLAttachment> attachments = new ArrayList<EMLAttachment>();
	private String plainBody = null;
	private String htmlBody = null;

	public EMLReader(File file) throws IOException, MessagingException {
		Session session = Session.getInstance(new Properties(), null);
		// the message reads the whole stream, so the file can be closed right away
		try (InputStream is = new FileInputStream(file)) {
			message = new MimeMessage(session, is);
		}
		collect(message);
	}

	private void collect(Part part) throws MessagingException, IOException {
		// Multiparts are walked depth-first, so attachments keep the order in which they appear in
		// the message.
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				collect(mp.getBodyPart(i));
			}
			return;
		}
		String fileName = part.getFileName();
		if (fileName != null) {
			// File names can arrive as MIME encoded words and are decoded to readable text here.
			fileName = MimeUtility.decodeText(fileName);
		}
		// Only body parts count. A single-part message whose top part carries a file name is read
		// as a body, not as an attachment.
		if (part instanceof BodyPart && (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || fileName != null)) {
			EMLAttachment att = new EMLAttachment();
			att.setFileName(fileName);
			att.setContentType(part.getContentType());
			att.setSize(part.getSize());
			att.setBodyPart((BodyPart) part);
			attachments.add(att);
		} else if (part.isMimeType("text/plain") && plainBody == null) {
			plainBody = part.getContent().toString();
		} else if (part.isMimeType("text/html") && htmlBody == null) {
			htmlBody = part.getContent().toString();
		}
	}

	public Collection<EMLAttachment> attachments() {
		return attachments;
	}

	/**
	 * @return the text body, the HTML body if there is no plain text, or null
	 */
	public String getBody() {
		return plainBody != null ? plainBody : htmlBody;
	}
}
