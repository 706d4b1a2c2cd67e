/*
 * Starts an in-process SFTP server over a temporary folder, with one accepted user name and
 * password, and checks that SSHDownloadAction moves files from a remote directory into the import
 * folder. The server's host key is unknown at first, so the first run must leave everything in
 * place; after the key is written to a known_hosts file under a temporary user.home, a second run
 * fetches and deletes only the top-level files of the remote directory. The finally block restores
 * user.home and stops the server whatever the assertions do.
 */
package eu.fenvatia.ftp4elo.activeimport.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;

/** SSHDownloadAction against an in-process MINA SSHD SFTP server with password login. */
public class SSHDownloadActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadsAndRemovesFilesOfRemoteDirectory() throws Exception {
		File root = tmp.newFolder("sftproot");
		// Each file holds its own relative path, so a downloaded file's content shows where it
		// came from; one file sits in a subfolder and one outside the remote directory.
		for (String name : new String[] { "outbox/a.txt", "outbox/sub/b.txt", "keep.txt" }) {
			File f = new File(root, name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
		}
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key is generated into a file in the temporary folder; it is loaded again below
		// to build the known_hosts line.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey.ser").toPath()));
		sshd.setPasswordAuthenticator((user, password, session) -> "carol".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The server's file system root is the temporary folder, so the remote directory outbox
		// resolves inside it.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		String home = System.getProperty("user.home");
		// Points user.home at an empty folder so the known_hosts lookup starts with no entries and
		// the real home directory stays untouched.
		System.setProperty("user.home", tmp.newFolder("user").getPath());
		try {
			File in = tmp.newFolder("sftpin");
			XMLImportHome h = new XMLImportHome(tmp.newFolder("home"), "<importdir><alias>sftp</alias><path>" + in
					+ "</path><interval>30</interval><actions><action><classname>" + SSHDownloadAction.class.getName()
					+ "</classname><servername>127.0.0.1</servername><port>" + sshd.getPort() + "</port><username>carol</username>"
					+ "<password>secret</password><remotedirectory>outbox</remotedirectory></action></actions></importdir>");
			// a server whose host key is not in ~/.ssh/known_hosts gets no password and keeps its files
			h.run(2);
			assertTrue(new File(root, "outbox/a.txt").exists());
			assertEquals(0, in.list().length);

			File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
			knownHosts.getParentFile().mkdirs();
			// A host on a non-default port is written as [host]:port followed by the public key in
			// OpenSSH text form.
			Files.write(knownHosts.toPath(), ("[127.0.0.1]:" + sshd.getPort() + " "
					+ PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n").getBytes(StandardCharsets.UTF_8));
			h.run(2);
			assertEquals("outbox/a.txt", new String(Files.readAllBytes(new File(in, "a.txt").toPath()), StandardCharsets.UTF_8));
			assertFalse(new File(root, "outbox/a.txt").exists());
			// b.txt lies in a subfolder, so only a.txt may arrive in the import folder.
			assertTrue("folders are not followed", new File(root, "outbox/sub/b.txt").exists());
			assertTrue(new File(root, "keep.txt").exists());
			assertEquals(1, in.list().length);
		} finally {
			// Restores user.home before the server stops, so later tests see the original value.
			System.setProperty("user.home", home);
			sshd.stop(true);
		}
	}
}
