/*
 * Starts an Apache FtpServer with a plain and an explicit-TLS listener, both on free ports of
 * 127.0.0.1. Its users alice and bob have home dirs that hold test files. Two import dirs then
 * download: alice's outbox recursively over FTP, and bob's home over FTPS. The checks cover local
 * paths and content, deletion of the downloaded remote files, a file outside the remote directory,
 * and that no .tmp file is left.
 */
package eu.fenvatia.ftp4elo.activeimport.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;

/** FTPDownloadAction against an in-process Apache FtpServer: plain FTP and explicit FTPS. */
public class FTPDownloadActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadsAndDeletesRemoteFiles() throws Exception {
		File keystore = new File(tmp.getRoot(), "ftps.p12");
		// keytool from the running JDK creates a PKCS12 keystore with a self-signed CN=localhost
		// key valid for 2 days. inheritIO shows its output in the test log.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		// A nonzero exit means there is no keystore, so the test stops here instead of failing at
		// server start.
		assertEquals(0, keytool.waitFor());

		// Each file's content is its relative path, so the reads below show which remote file
		// landed where.
		File alice = write(tmp.newFolder("alice"), "outbox/a.txt", "outbox/sub/b.txt", "keep.txt");
		File bob = write(tmp.newFolder("bob"), "c.pdf");

		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory plain = new ListenerFactory();
		plain.setServerAddress("127.0.0.1");
		// Port 0 binds a free port. The real ports are read from the listeners only after start().
		plain.setPort(0);
		sf.addListener("default", plain.createListener());
		ListenerFactory tls = new ListenerFactory();
		tls.setServerAddress("127.0.0.1");
		tls.setPort(0);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("secret");
		tls.setSslConfiguration(ssl.createSslConfiguration());
		// Explicit mode: the connection starts plain and is upgraded to TLS on request.
		tls.setImplicitSsl(false);
		sf.addListener("tls", tls.createListener());
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		for (File home : new File[] { alice, bob }) {
			BaseUser u = new BaseUser();
			u.setName(home.getName());
			u.setPassword("secret");
			u.setHomeDirectory(home.getPath());
			// WritePermission lets the users delete files, which the download needs in order to
			// remove remote files afterwards.
			u.setAuthorities(Collections.singletonList(new WritePermission()));
			sf.getUserManager().save(u);
		}
		FtpServer server = sf.createServer();
		server.start();
		try {
			int plainPort = ((DefaultFtpServer) server).getListener("default").getPort();
			int tlsPort = ((DefaultFtpServer) server).getListener("tls").getPort();
			File ftpIn = tmp.newFolder("ftpin"), ftpsIn = tmp.newFolder("ftpsin");
			XMLImportHome h = new XMLImportHome(tmp.newFolder("home"),
					importDir("ftp", ftpIn, plainPort, "alice", "<remotedirectory>outbox</remotedirectory><recursive>1</recursive>")
							+ importDir("ftps", ftpsIn, tlsPort, "bob", "<secure>true</secure><disablecertcheck>true</disablecertcheck>"));
			h.run(2);
			h.run(3);

			// Paths are relative to outbox, so outbox/sub/b.txt arrives as sub/b.txt.
			assertEquals("outbox/a.txt", read(new File(ftpIn, "a.txt")));
			assertEquals("outbox/sub/b.txt", read(new File(ftpIn, "sub/b.txt")));
			assertFalse(new File(alice, "outbox/a.txt").exists() || new File(alice, "outbox/sub/b.txt").exists());
			assertTrue("outside the remote directory", new File(alice, "keep.txt").exists());
			assertEquals("c.pdf", read(new File(ftpsIn, "c.pdf")));
			assertFalse(new File(bob, "c.pdf").exists());
			assertFalse(new File(ftpsIn, "c.pdf.tmp").exists());
		} finally {
			server.stop();
		}
	}

	private static String importDir(String alias, File path, int port, String user, String params) {
		return "<importdir><alias>" + alias + "</alias><path>" + path + "</path><interval>30</interval><actions><action>"
				+ "<classname>" + FTPDownloadAction.class.getName() + "</classname><servername>127.0.0.1</servername><port>" + port
				+ "</port><username>" + user + "</username><password>secret</password>" + params + "</action></actions></importdir>";
	}

	/** Creates the files (content: their relative name) below dir. */
	private static File write(File dir, String... names) throws Exception {
		// Parent dirs are created, so names may hold subpaths such as outbox/sub/b.txt. Returning
		// dir lets the caller use it as a user's home.
		for (String name : names) {
			File f = new File(dir, name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
		}
		return dir;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
