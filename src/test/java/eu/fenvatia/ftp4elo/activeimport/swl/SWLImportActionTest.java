package eu.fenvatia.ftp4elo.activeimport.swl;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;

/** SWLImportAction: a keyword list file becomes a keyword group of the repository; a later list replaces it. */
public class SWLImportActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keywordListIsCheckedInAndALaterListRemovesMissingKeywords() throws Exception {
		File in = tmp.newFolder("swl");
		XMLImportHome h = new XMLImportHome(tmp.newFolder("home"), importDir("swl", in, SWLImportAction.class.getName(), ""));
		// Each line is a level digit followed by the text: 0 is a top entry and 1 is a child of
		// the last top entry.
		write(in, "colors.swl", "0Red\n1Dark red\n1Light red\n0Blue\n");
		h.run(2);
		// The group takes the file's base name "colors". Top entries get two-letter ids in order
		// (Red AA, Blue AB), and children extend their parent's id (Dark red AAAA, Light red
		// AAAB).
		assertEquals("colors[colors¶.AA=Red[colors¶.AAAA=Dark red, colors¶.AAAB=Light red], colors¶.AB=Blue]", keywords(h));
		// The list file is consumed by the import, so the later write starts from an empty dir.
		assertFalse(new File(in, "colors.swl").exists());

		write(in, "colors.swl", "0Red\n1Dark red\n");
		h.run(2);
		// Light red and Blue are absent from the second list, so they are removed from the group.
		assertEquals("colors[colors¶.AA=Red[colors¶.AAAA=Dark red]]", keywords(h));
	}

	/** The keyword groups of the stand-in repository as "id=text[children]". */
	private static String keywords(XMLImportHome h) throws Exception {
		// Joins the top-level entries of the state's "keywords" array with ", ".
		StringBuilder sb = new StringBuilder();
		for (JsonElement kw : h.state().getAsJsonArray("keywords"))
			sb.append(sb.length() > 0 ? ", " : "").append(text(kw.getAsJsonObject()));
		return sb.toString();
	}

	/**
	 * Recursive: the id, then "=text" only when a non-null text exists, then the children in
	 * brackets only when there are any. A group without text therefore prints as "colors[...]".
	 */
	private static String text(JsonObject kw) {
		StringBuilder sb = new StringBuilder(kw.get("id").getAsString());
		if (kw.has("text") && !kw.get("text").isJsonNull())
			sb.append('=').append(kw.get("text").getAsString());
		if (kw.has("children") && kw.getAsJsonArray("children").size() > 0) {
			sb.append('[');
			for (int i = 0; i < kw.getAsJsonArray("children").size(); i++)
				sb.append(i > 0 ? ", " : "").append(text(kw.getAsJsonArray("children").get(i).getAsJsonObject()));
			sb.append(']');
		}
		return sb.toString();
	}
}
