/*
 * Round-trips a document's keywording through a repository opened by StandInRepository. Values are
 * set as text on a new Invoice document and saved. The document is then checked out again by id,
 * its fields are read back typed, and finally it is deleted.
 */
package eu.fenvatia.elo.easyapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.SordC;

public class ELOSordTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keywordingIsSetSavedAndReadTyped() throws Exception {
		ELOIXWrapper w = StandInRepository.open(tmp.newFolder());
		ELOSord s = w.newDocument("Invoice", "1");
		s.setShortName("Invoice 4711");
		s.setMetaValue("INVNO", "4711");
		// The key is given in lower case and the number with a decimal comma, yet the test reads
		// it back under AMOUNT as the Double 12.5.
		s.setMetaValue("amount", "12,5");
		s.setMetaValue("DOCDATE", "20240131");
		s.setMetaValue("CUSTOMER", "¶¶ACME¶Beta");
		s.save();

		// A fresh checkout by id, lean and without a lock, so the reads below reflect the saved
		// state rather than the object s.
		ELOSord r = new ELOSord(w.getIx().ix().checkoutSord(Integer.toString(s.getId()), SordC.mbLean, LockC.NO), w);
		assertEquals("Invoice 4711", r.getShortName());
		assertEquals("4711", r.getMetaValue("INVNO"));
		assertEquals(12.5, (Double) r.getMetaValue("AMOUNT"), 0.0001);
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20240131"), r.getMetaValue("DOCDATE"));
		// An unknown key yields the supplied default instead of failing.
		assertEquals("none", r.getMetaValue("NOSUCHKEY", "none"));
		for (ObjKey k : r.getSord().getObjKeys()) {
			if (k.getName().equals("CUSTOMER"))
				assertArrayEquals(new String[] { "ACME", "Beta" }, k.getData());
		}

		r.delete();
		// Once the document is deleted, the search by the same key and value is expected to give
		// an empty result.
		assertEquals("", w.findFirstSord("INVNO", "4711", null));
	}
}
