/*
 * Builds a structure tree with two roots whose folder names are expressions over a dictionary,
 * then runs ELOStructureGenerator on it twice. The first run creates the folders. The second run
 * finds them and checks in only where the handler sets needsCheckin. After each run the test
 * compares the resulting folders, the reported parent id and references, and the order of the
 * handler callbacks. The element helper assembles the tree nodes.
 */
package eu.fenvatia.elo.easyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import eu.fenvatia.parsers.ExpressionDictionary;

public class ELOStructureGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a node from a value, a type and children; the children are appended in order to the
	 * list returned by getChildren.
	 */
	private static ELOStructureElement element(String value, StructureElementType type, ELOStructureElement... children) {
		ELOStructureElement ret = new ELOStructureElement();
		ret.setValue(value);
		ret.setType(type);
		for (ELOStructureElement child : children)
			ret.getChildren().add(child);
		return ret;
	}

	@Test
	public void foldersAreFoundOrCreatedAndCollected() throws Exception {
		ELOIXWrapper w = StandInRepository.open(tmp.newFolder());
		// The name evaluates to Y followed by the year entry, giving Y2024. Its Document child
		// makes no folder and never reaches the handler, as the recorded calls show.
		ELOStructureElement year = element("'Y' + {year}", StructureElementType.Folder, element("", StructureElementType.Document));
		year.setSort(StructureElementSort.Alpha);
		ELOStructureElementAclItem acl = new ELOStructureElementAclItem();
		acl.setUserOrGroupId("Clerks");
		acl.setRights("RW");
		year.getAclItems().add(acl);
		ELOStructureElement skipped = element("Never", StructureElementType.Folder);
		// The condition compares the customer value to a different literal, so it is false and no
		// folder is made, which the end of the test checks.
		skipped.setCondition("{customer} = 'nobody'");
		// {missing} has no dictionary entry. With SkipLevel, this level makes no folder and Inner
		// goes straight under the root, as the ¶Inner lookup shows.
		ELOStructureElement empty = element("{missing}", StructureElementType.Folder, element("Inner", StructureElementType.Folder));
		empty.setEmptyFolderBehavior(EmptyFolderBehavior.SkipLevel);
		ELOStructureTree tree = new ELOStructureTree();
		tree.add(element("{customer}", StructureElementType.Folder, year, skipped));
		tree.add(empty);
		ExpressionDictionary dic = new ExpressionDictionary();
		dic.put("{customer}", "ACME");
		dic.put("{year}", "2024");

		List<String> calls = new ArrayList<String>();
		ELOStructureElementHandler handler = new ELOStructureElementHandler() {
			@Override
			public void beforeCheckin(ELOStructureElementContext eleCtx) {
				// Records each callback together with the folder name, so the order can be
				// compared as one string.
				calls.add("before " + eleCtx.getTargetSord().getName());
				// Only when Inner already exists, that is on the second run, does the handler
				// change its description and ask for a check-in.
				if (eleCtx.getTargetSord().getName().equals("Inner") && !eleCtx.isNewSord()) {
					eleCtx.getTargetSord().setDesc("updated");
					eleCtx.setNeedsCheckin(true);
				}
			}

			@Override
			public void afterCheckin(ELOStructureElementContext eleCtx) {
				calls.add("after " + eleCtx.getTargetSord().getName());
			}
		};
		ELOStructureGenerator gen = new ELOStructureGenerator(w, null, handler);
		gen.generate(tree, dic);
		String yearId = w.lookupRepositoryPath("¶ACME¶Y2024", "¶");
		String innerId = w.lookupRepositoryPath("¶Inner", "¶");
		// The reported parent id is the year folder's, even though Inner was handled after it.
		assertEquals(yearId, gen.getParentId());
		// The references hold only Inner's id, printed here as a single bracketed key.
		assertEquals("[" + innerId + "]", gen.getReferences().keySet().toString());
		assertEquals("[before ACME, after ACME, before Y2024, after Y2024, before Inner, after Inner]", calls.toString());
		Sord sord = w.getIx().ix().checkoutSord(yearId, SordC.mbLean, LockC.NO);
		// The sort setting is stored as the ordinal of the enum value in the folder's sort order.
		assertEquals(StructureElementSort.Alpha.ordinal(), sord.getDetails().getSortOrder());
		// The ACL entry names the group Clerks, which the repository config gives id 10; the
		// rights text RW is expected to become access 3.
		assertEquals(10, sord.getAclItems()[0].getId());
		assertEquals(3, sord.getAclItems()[0].getAccess());

		// second run: the folders exist; only the one the handler asks for is checked in
		calls.clear();
		gen.generate(tree, dic);
		// Existing folders get only a before call; an after call comes only for Inner, the one
		// folder checked in again.
		assertEquals("[before ACME, before Y2024, before Inner, after Inner]", calls.toString());
		assertEquals(yearId, gen.getParentId());
		assertEquals("updated", w.getIx().ix().checkoutSord(innerId, SordC.mbLean, LockC.NO).getDesc());
		// the element whose condition is false made no folder
		try {
			// Looking up a path that does not exist throws, and that is the expected outcome here.
			w.lookupRepositoryPath("¶ACME¶Never", "¶");
			fail("condition false");
		} catch (Exception expected) {
		}
	}
}
