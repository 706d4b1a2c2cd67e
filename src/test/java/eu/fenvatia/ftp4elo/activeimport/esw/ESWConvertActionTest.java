/*
 * Runs ESWConvertAction on one valid .esw file and one .es8 file that lacks [GENERAL]. The valid
 * file must become a direct meta file that maps its [GENERAL], [KEYn] and [MEMO] entries, and its
 * source is removed. The broken file is renamed to .err.
 */
package eu.fenvatia.ftp4elo.activeimport.esw;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.meta;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

/** ESWConvertAction through its import dir; a file without [GENERAL] becomes .err. */
public class ESWConvertActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eswIndexFileBecomesDirectMetaFile() throws Exception {
		File in = tmp.newFolder("esw");
		write(in, "doc1.esw", "[GENERAL]\nSHORTDESC=Invoice 4711\nDOCTYPE=Invoice\nDOCDATEISO=20240105\n"
				+ "[KEY1]\nKEYKEY=INVNO\nKEYTEXT=4711\n[KEY2]\nKEYKEY=CUSTOMER\nKEYTEXT=ACME\n[MEMO]\n1=first\n2=second\n");
		write(in, "bad.es8", "[KEY1]\nKEYKEY=INVNO\n");
		new XMLImportHome(tmp.newFolder("home"), importDir("esw", in, ESWConvertAction.class.getName(), "")).run(2);

		XMLMetaDocument doc = meta(new File(in, "doc1.xml"));
		assertTrue(doc.isDirect());
		assertEquals("Invoice 4711|Invoice|20240105", doc.getShortName() + "|" + doc.getMaskId() + "|" + doc.getExternalDate());
		assertEquals("4711|ACME", doc.getMetaKey("INVNO") + "|" + doc.getMetaKey("CUSTOMER"));
		// Only the start of the memo is checked, so any text after the joined lines does not
		// matter.
		assertTrue(doc.getMemoText().startsWith("first\r\nsecond"));
		assertFalse(new File(in, "doc1.esw").exists());
		assertTrue(new File(in, "bad.es8.err").isFile());
	}
}
