/*
 * Runs INIConvertAction on a .ini and an .inf file. Keys are prefixed with their section name, and
 * keys before any section with 'Global', giving for example Global.Batch=7 and Doc.Title=Letter.
 * Each meta file takes its input's base name, and the source is removed.
 */
package eu.fenvatia.ftp4elo.activeimport.ini;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.meta;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

/** INIConvertAction through its import dir. */
public class INIConvertActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void iniKeysBecomeSectionPrefixedMetadata() throws Exception {
		File in = tmp.newFolder("ini");
		write(in, "scan.ini", "Batch=7\n[Doc]\nTitle=Letter\nPages=2\n");
		// .inf files are converted too, into setup.xml.
		write(in, "setup.inf", "[Driver]\nName=x\n");
		new XMLImportHome(tmp.newFolder("home"), importDir("ini", in, INIConvertAction.class.getName(), "")).run(2);

		XMLMetaDocument doc = meta(new File(in, "scan.xml"));
		assertEquals("7|Letter|2", doc.getMetaKey("Global.Batch") + "|" + doc.getMetaKey("Doc.Title") + "|" + doc.getMetaKey("Doc.Pages"));
		assertEquals("x", meta(new File(in, "setup.xml")).getMetaKey("Driver.Name"));
		assertFalse(new File(in, "scan.ini").exists());
	}
}
