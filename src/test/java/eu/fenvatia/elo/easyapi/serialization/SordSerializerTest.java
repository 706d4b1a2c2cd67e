/*
 * Saves one document with keywording, checks it out by GUID, and serializes the raw Sord through
 * Gson with SordSerializer registered. The JSON is parsed back into a tree to check its flat
 * property names. Plain fields appear under their own names, and keyword fields appear under
 * ObjKey. followed by the key.
 */
package eu.fenvatia.elo.easyapi.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOSord;
import eu.fenvatia.elo.easyapi.StandInRepository;

public class SordSerializerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sordBecomesFlatJson() throws Exception {
		ELOIXWrapper w = StandInRepository.open(tmp.newFolder());
		ELOSord s = w.newDocument("Invoice", "1");
		s.setShortName("Invoice 4711");
		s.setMetaValue("INVNO", "4711");
		s.setMetaValue("CUSTOMER", "¶¶ACME¶Beta");
		s.save();
		Sord sord = w.getIx().ix().checkoutSord(s.getGuid(), SordC.mbLean, LockC.NO);

		// toJson below is given Sord.class explicitly, so Gson picks the adapter registered for
		// that type.
		Gson gson = new GsonBuilder().registerTypeAdapter(Sord.class, new SordSerializer()).create();
		JsonObject json = gson.fromJson(gson.toJson(sord, Sord.class), JsonObject.class);
		assertEquals("Invoice 4711", json.get("Name").getAsString());
		// The owner is the user the wrapper logged in as.
		assertEquals("Administrator", json.get("OwnerName").getAsString());
		assertEquals(sord.getType(), json.get("Type").getAsInt());
		assertEquals("4711", json.get("ObjKey.INVNO").getAsString());
		// A keyword field with several entries becomes a JSON array, compared here through its
		// text form.
		assertEquals("[\"ACME\",\"Beta\"]", json.get("ObjKey.CUSTOMER").toString());
		// empty keys are left out
		assertFalse(json.has("ObjKey.AMOUNT"));
	}
}
