/*
 * Runs UnzipAction through XMLImportHome on zips built in the test, then checks the folders, files
 * and marker files left behind. One test covers a plain zip with a sub-folder alongside a
 * truncated copy. The other covers a password zip placed in two import dirs: one configured with
 * the password and an output dir, one without.
 */
package eu.fenvatia.ftp4elo.activeimport;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.read;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/** UnzipAction: plain zips with sub-folders into signalled folders, password zips, .err renames. */
public class UnzipActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Class name placed in every importdir element.
	 */
	private static final String UNZIP = "eu.fenvatia.ftp4elo.activeimport.UnzipAction";

	@Test
	public void plainZipGoesIntoAFolderWithSubFoldersAndABrokenOneBecomesErr() throws Exception {
		File in = tmp.newFolder("unzip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(in, "batch.zip")))) {
			zos.putNextEntry(new ZipEntry("a.txt"));
			zos.write("A".getBytes());
			// A directory entry followed by a file inside it; both must end up below batch/.
			zos.putNextEntry(new ZipEntry("sub/"));
			zos.putNextEntry(new ZipEntry("sub/b.txt"));
			zos.write("B".getBytes());
		}
		byte[] zip = Files.readAllBytes(new File(in, "batch.zip").toPath());
		// Keeps only the first 40 bytes, so the archive cannot be read and the action must rename
		// it to .err.
		Files.write(new File(in, "broken.zip").toPath(), Arrays.copyOf(zip, 40)); // cut inside the first entry
		// createdirectories puts each zip's content into a folder named after the zip, and
		// writesignalfiles 1 leaves batch.importdir beside it.
		new XMLImportHome(tmp.newFolder("home"), importDir("unzip", in, UNZIP, "<createdirectories>true</createdirectories><writesignalfiles>1</writesignalfiles>")).run(2);

		assertEquals("A", read(new File(in, "batch/a.txt")));
		assertEquals("B", read(new File(in, "batch/sub/b.txt")));
		assertTrue(new File(in, "batch.importdir").isFile());
		assertFalse(new File(in, "batch.zip").exists());
		// Neither the zip nor a batch.tmp may remain after a successful extraction.
		assertFalse(new File(in, "batch.tmp").exists());
		assertTrue(new File(in, "broken.zip.err").isFile());
	}

	@Test
	public void passwordZipIsExtractedIntoOutputDirAndFailsWithoutPassword() throws Exception {
		File in = tmp.newFolder("zippw"), plain = tmp.newFolder("zipplain");
		// Zipping the parent of c.txt, the sub folder, puts sub/c.txt into each archive.
		File src = write(tmp.newFolder("src"), "sub/c.txt", "C");
		for (File dir : new File[] { in, plain }) {
			ZipParameters p = new ZipParameters();
			p.setEncryptFiles(true);
			p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			p.setPassword("geheim");
			// The same standard-encrypted zip goes into both dirs; only zippw is configured with
			// the password.
			new ZipFile(new File(dir, "secret.zip")).addFolder(src.getParentFile(), p);
		}
		XMLImportHome h = new XMLImportHome(tmp.newFolder("home"), importDir("zippw", in, UNZIP, "<password>geheim</password><outputdir>out</outputdir>")
				+ importDir("zipplain", plain, UNZIP, ""));
		// The home is run twice in a row before the results are checked.
		h.run(2);
		h.run(3);
		// outputdir out places the content below in/out, keeping the sub folder.
		assertEquals("C", read(new File(in, "out/sub/c.txt")));
		assertFalse(new File(in, "secret.zip").exists());
		// Without a password the extraction fails, and the zip gets the .err suffix.
		assertTrue(new File(plain, "secret.zip.err").isFile());
	}
}
