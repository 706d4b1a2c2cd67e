/*
 * Drives ELOFtpFileSystem's view for one user against a repository in a temporary folder whose FTP
 * root is the folder ¶FTP. It checks path handling, uploads and deletes through FtpFile. A sibling
 * folder ¶Outside shows that paths cannot leave the root. Uploads become repository documents, and
 * a second upload under the same name becomes a new version.
 */
package eu.fenvatia.ftp4elo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.junit.Test;

import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpFileSystem.ELOFtpUser;

public class ELOFtpFileSystemTest {

	@Test
	public void pathsStayBelowTheRootFolderAndFilesGoToTheRepository() throws Exception {
		File dir = Files.createTempDirectory("ftpfs").toFile();
		ELOFtpIXConfig cfg = new ELOFtpIXConfig();
		cfg.setRepositoryUrl(dir.toURI().toString());
		cfg.setUserName("Administrator");
		ELOIXWrapper ix = new ELOIXWrapper(cfg);
		// Creates the root folder and a sibling beside it; only the root's id goes into the
		// config.
		String rootId = ix.createRepositoryPath("¶FTP", "¶");
		ix.createRepositoryPath("¶Outside", "¶");
		cfg.setRootFolderID(rootId);
		// The user starts at / and is given a local tmp folder below the test directory.
		FileSystemView view = new ELOFtpFileSystem().createFileSystemView(new ELOFtpUser("Administrator@test", "/", ix, cfg, new File(dir, "tmp")));

		// ".." never leaves the root folder; a folder beside it cannot be reached
		assertEquals("/", view.getFile("../..").getAbsolutePath());
		// The leading .. is dropped at the root, so this names Outside inside the FTP root, where
		// it does not exist.
		assertFalse(view.getFile("/../Outside").doesExist());
		assertFalse(view.changeWorkingDirectory("../Outside"));

		assertTrue(view.getFile("Sub").mkdir());
		upload(view.getFile("Sub/a.txt"), "hello");
		// Uploading the same name again adds a version instead of a second document.
		upload(view.getFile("Sub/a.txt"), "world!");
		// Thumbs.db is not stored; the listing below shows only a.txt.
		upload(view.getFile("Sub/Thumbs.db"), "ignored");

		// one document with two versions, named with its extension, found by a relative path
		List<String> names = new ArrayList<String>();
		for (FtpFile f : view.getFile("/Sub").listFiles()) {
			names.add(f.getName());
		}
		assertEquals(List.of("a.txt"), names);
		FtpFile doc = view.getFile("../Sub/./a.txt");
		// Size 6 is the length of the second upload, so the newest version is the one shown.
		assertEquals(6, doc.getSize());
		String guid = ((Sord) doc.getPhysicalFile()).getGuid();
		// The checked-out document holds both versions.
		assertEquals(2, ix.getIx().ix().checkoutDoc(guid, "-1", EditInfoC.mbSordDoc, LockC.NO).getDocument().getDocs().length);

		// a folder is removed only when empty
		assertFalse(view.getFile("/Sub").delete());
		// Deleting the document first empties Sub, so the folder delete can then succeed.
		assertTrue(doc.delete());
		assertTrue(view.getFile("/Sub").delete());
		assertFalse(view.getFile("/Sub").doesExist());
	}

	private static void upload(FtpFile file, String text) throws Exception {
		// The try-with-resources block closes the stream, which completes each upload before the
		// next step.
		try (OutputStream out = file.createOutputStream(0)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
