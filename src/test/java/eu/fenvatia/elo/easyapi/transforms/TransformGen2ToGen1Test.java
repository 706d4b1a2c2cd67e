/*
 * Checks that TransformGen2ToGen1 changes the mask only of documents that carry the source mask
 * and lie below the configured parent. It is configured with a JSON string naming the source mask,
 * the target mask and the parent folder id. Three documents are made under a new folder, and one
 * under id 1 serves as a control.
 */
package eu.fenvatia.elo.easyapi.transforms;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elo.ix.client.LockC;
import de.elo.ix.client.SordC;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOSord;
import eu.fenvatia.elo.easyapi.StandInRepository;

public class TransformGen2ToGen1Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates and saves a document whose short name is its mask name, and returns the GUID used
	 * later to check it out.
	 */
	private static String newDoc(ELOIXWrapper w, String mask, String parentId) throws Exception {
		ELOSord s = w.newDocument(mask, parentId);
		s.setShortName(mask);
		s.save();
		return s.getGuid();
	}

	@Test
	public void processChangesTheMaskOfTheSourceMaskObjectsBelowTheParent() throws Exception {
		ELOIXWrapper w = StandInRepository.open(tmp.newFolder());
		String parent = w.createRepositoryPath("¶Src", "¶");
		// The set only collects the GUIDs for the loop below; their order does not matter.
		Set<String> expected = new TreeSet<String>();
		for (int i = 0; i < 3; i++)
			expected.add(newDoc(w, "Gen2", parent));
		// Same source mask but outside the parent folder, so this document must keep Gen2.
		String outside = newDoc(w, "Gen2", "1");

		TransformGen2ToGen1 t = new TransformGen2ToGen1();
		// configure takes the settings as JSON together with the wrapper; process then applies
		// them.
		t.configure("{\"srcMask\":\"Gen2\",\"dstMask\":\"Invoice\",\"parentId\":\"" + parent + "\"}", w);
		t.process();
		for (String guid : expected)
			assertEquals("Invoice", w.getIx().ix().checkoutSord(guid, SordC.mbLean, LockC.NO).getMaskName());
		assertEquals("Gen2", w.getIx().ix().checkoutSord(outside, SordC.mbLean, LockC.NO).getMaskName());
	}
}
