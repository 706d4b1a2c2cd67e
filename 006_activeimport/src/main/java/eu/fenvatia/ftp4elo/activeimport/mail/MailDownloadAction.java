/*
 * Downloads every message of a configured mail folder into the import directory as .eml files,
 * then moves each saved message to a second folder or flags it deleted. execute maps the action's
 * parameters onto a MailDownloadConfig and calls downloadEmailsJavaMail. That method builds
 * JavaMail properties, connects the store, opens the folders, writes the messages and closes
 * folders and store at the end. A message whose saving or moving fails is logged and left in the
 * source folder, and its file is removed.
 */
package eu.fenvatia.ftp4elo.activeimport.mail;

import com.sun.mail.imap.IMAPFolder;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FileBasedAction
public class MailDownloadAction extends ActionBase {
	protected Logger log = LoggerFactory.getLogger(MailDownloadAction.class);
	
	public static final String HOST_NAME="hostname";
	public static final String USER_NAME="username";
	public static final String PASSWORD="password";
	public static final String PROVIDER="provider";
	public static final String FOLDERNAME="foldername";
	public static final String MOVETOFOLDERNAME="movetofoldername";
	public static final String PORT="port";
	public static final String ADDRESS="address";

	public void destroy() {
	}

	private void downloadEmailsJavaMail(MailDownloadConfig config, ImportDir importDir) throws NoSuchProviderException, MessagingException, FileNotFoundException, IOException {
		Properties props = new Properties();
		File outputDir = new File(importDir.getPath());
		boolean enableSSL = false;
		
		// Without a port, no port or SSL properties are set and the provider's default applies.
		if (config.getPort() != null) {
			int port = config.getPort();
			// 995 and 993 are the standard POP3 and IMAP over SSL ports; only these two switch SSL
			// on.
			if (port == 995)
				enableSSL = true;
			else if (port == 993)
				enableSSL = true;
			
			// Property names are built from the provider; for example, provider "imap" gives
			// "mail.imap.port".
			props.setProperty("mail." + config.getProvider() + ".port", Integer.toString(port));
			
			if (enableSSL) {
				props.setProperty("mail." + config.getProvider() + ".ssl.enable", "true");
				props.setProperty("mail." + config.getProvider() + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				props.setProperty("mail." + config.getProvider() + ".socketFactory.fallback", "false");
			}
		}
		
		Session session = Session.getInstance(props, null);
		Store store = session.getStore(config.getProvider());
		log.info("Connecting to host " + config.getHostName() + " with user " + config.getUserName());
		store.connect(config.getHostName(), config.getUserName(), config.getPassword());
		
		Folder inbox = null;
		Folder moveFolder = null;
		log.info("Try opening folder " + config.getFolderName());
		// A missing or empty move folder name means messages are flagged deleted instead of moved.
		boolean hasMoveFolder = config.getMoveToFolderName() != null && config.getMoveToFolderName().length() > 0;
		inbox = store.getFolder(config.getFolderName());
		if (hasMoveFolder)
			moveFolder = store.getFolder(config.getMoveToFolderName());
		if (inbox == null) {
			log.error("Inbox folder not found: " + config.getFolderName());
			return;
		}
		if (moveFolder == null && hasMoveFolder) {
			log.error("Move folder not found: " + config.getMoveToFolderName());
			return;
		}

		log.info("Try opening the INBOX folder " + config.getFolderName() + "...");
		inbox.open(Folder.READ_WRITE);
		if (moveFolder != null) {
			log.info("Try opening the move folder " + config.getMoveToFolderName() + "...");
			// If the move folder cannot be opened, it is created as a message folder and opened
			// again; a second failure ends the download with an exception that execute logs.
			try {
				moveFolder.open(Folder.READ_WRITE);
			} catch (Exception ex) {
				log.error("Error opening the move folder: ", ex);
				log.info("Trying to create the move folder...");
				moveFolder.create(Folder.HOLDS_MESSAGES);
				moveFolder.open(Folder.READ_WRITE);
			}
		}
		Message msgs[] = inbox.getMessages();

		boolean expunge = false;
		for (int i=0; i<msgs.length; i++) {
			FileOutputStream fos = null;
			File msgFile = null;
			Message msg = null;
			String messageId = null;
			try {
				msg = msgs[i];
				String[] idlist = msg.getHeader("Message-Id");
				if (idlist != null && idlist.length != 0)
					messageId = idlist[0];
				else
					messageId = UUID.randomUUID().toString();
				messageId = messageId.replace("<", "");
				messageId = messageId.replace(">", "");
				// keep the file inside the output directory
				messageId = messageId.replace("/", "_").replace("\\", "_");
				msgFile = new File(outputDir, messageId + ".eml");
				fos = new FileOutputStream(msgFile);
				msg.writeTo(fos);
				fos.flush();
				fos.close();
				// Clearing fos tells the catch block that the stream is already closed.
				fos = null;
				if (moveFolder != null) {
					// Moving needs an IMAP store; with any other folder type this cast throws, the
					// saved file is deleted and the message stays where it is.
					IMAPFolder srcFolder = (IMAPFolder) inbox;
					srcFolder.moveMessages(new Message[] {msg}, moveFolder);
				} else {
					// Mark as deleted
					msg.setFlag(Flags.Flag.DELETED, true);
					// Records that at least one message was flagged, so the inbox is expunged on
					// close.
					expunge = true;
				}
			} catch(Exception ex) {
				log.error("Error processing message: " + messageId, ex);
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				// Removes the written or partial file, so no .eml remains for a message that was
				// neither moved nor flagged.
				if (msgFile != null)
					msgFile.delete();
			}
		}
		if (moveFolder != null)
			moveFolder.close(false);
		// Flagged messages are removed from the server only here, by closing with expunge true.
		inbox.close(expunge);
		store.close();
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		initLogger(importDir);

		try {
			MailDownloadConfig config = new MailDownloadConfig();
			// Keys are matched ignoring case and unknown keys are ignored; a non-numeric port
			// throws NumberFormatException, which the catch below logs.
			for (Map.Entry<String, String> entry : action.parameters().entrySet()) {
				String key = entry.getKey();
				String val = entry.getValue();
				if (key.equalsIgnoreCase("hostname"))
					config.setHostName(val);
				else if (key.equalsIgnoreCase("username"))
					config.setUserName(val);
				else if (key.equalsIgnoreCase("password"))
					config.setPassword(val);
				else if (key.equalsIgnoreCase("provider"))
					config.setProvider(val);
				else if (key.equalsIgnoreCase("foldername"))
					config.setFolderName(val);
				else if (key.equalsIgnoreCase("movetofoldername"))
					config.setMoveToFolderName(val);
				else if (key.equalsIgnoreCase("port"))
					config.setPort(Integer.parseInt(val));
				else if (key.equalsIgnoreCase("address"))
					config.setAddress(val);
			}
			downloadEmailsJavaMail(config, importDir);
			return true;
		} catch (Exception ex) {
			log.error("Error while downloading e-mail: ", ex);
		}
		return true;
	}
	
	/**
	 * Runs the action from the command line, using the current working directory as the import
	 * directory.
	 */
	public static void main(String[] args) {
		ImportAction action = ImportAction.fromArgs(args);

		ImportDir importDir = new ImportDir();
		importDir.setPath(System.getProperty("user.dir"));
		
		MailDownloadAction ai = new MailDownloadAction();
		ai.execute(importDir, action);
	}

}
