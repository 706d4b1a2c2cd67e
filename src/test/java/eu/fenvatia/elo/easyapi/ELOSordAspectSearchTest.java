/*
 * Stores two Gen2 documents, each with a short name and an aspect field inv.number, and saves
 * them. It checks that a stored value reads back typed and that the aspect search finds objects by
 * field value or by short name.
 */
package eu.fenvatia.elo.easyapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elo.ix.client.LockC;
import de.elo.ix.client.SordC;

public class ELOSordAspectSearchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsObjectsByAspectValue() throws Exception {
		ELOIXWrapper w = StandInRepository.open(tmp.newFolder());
		String[] guids = new String[2];
		for (int i = 0; i < 2; i++) {
			ELOSord s = w.newDocument("Gen2", "1");
			s.setShortName("doc" + i);
			s.setMetaValue("inv.number", "4" + i);
			s.save();
			guids[i] = s.getGuid();
		}
		// Gen2 values are read back from the first aspect record, typed by the aspect line
		ELOSord r = new ELOSord(w.getIx().ix().checkoutSord(guids[1], SordC.mbLean, LockC.NO), w);
		// Stored as the string 41 but read back as the number 41, and the lowercase field name is
		// found under an uppercase key.
		assertEquals(41, r.getMetaValue("INV.NUMBER"));

		assertArrayEquals(new String[] { guids[1] }, new ELOSordAspectSearch(w, "Gen2").findByIndex("INV.NUMBER", "41"));
		// No match gives an empty array, not null.
		assertArrayEquals(new String[0], new ELOSordAspectSearch(w, "Gen2").findByIndex("INV.NUMBER", "42"));
		ELOSordAspectSearch byName = new ELOSordAspectSearch(w, "Gen2");
		byName.setShortName("doc0");
		// With a null field and value, only the short name set before the call narrows the result.
		assertArrayEquals(new String[] { guids[0] }, byName.findByIndex(null, null));
	}
}
