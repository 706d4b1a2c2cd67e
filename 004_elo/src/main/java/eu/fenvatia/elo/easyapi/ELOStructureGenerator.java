package eu.fenvatia.elo.easyapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.elo.ix.client.AclItem;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindByType;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnIXServicePortIF_2;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordDetails;
import de.elo.ix.client.SordZ;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

/**
 * Builds the folders of a structure tree in the repository. Conditions and values of the elements
 * are evaluated against a dictionary; each level's folder is looked up below its parent and
 * created when missing.
 * <ul>
 * <li>Folder: a folder named by the value (see {@link EmptyFolderBehavior} for empty values); a
 * folder without child elements becomes a reference target.</li>
 * <li>Document: the folder of the enclosing level is where the document goes
 * ({@link #getParentId()}; the first one counts).</li>
 * <li>Reference: the folder of the enclosing level becomes a reference target.</li>
 * <li>Root: its children start again at the repository root, or at the object named by the value
 * (id, GUID or archive path).</li>
 * </ul>
 * New folders get the element's mask, sort order and ACL. The handler is called before the checkin
 * of each folder, and after it when the folder was checked in, which happens for new folders and
 * when the handler set needsCheckin.
 */
public class ELOStructureGenerator {

	private static final Logger logger = LoggerFactory.getLogger(ELOStructureGenerator.class);

	/**
	 * Id of the repository root; top-level elements are processed below it.
	 */
	private static final String ROOT_ID = "1";
	/**
	 * Full member set, used for checkout and checkin so every field is read and written.
	 */
	private static final SordZ SORD_ALL = EditInfoC.mbSord.getSordZ();

	private final ELOIXWrapper ixWrapper;
	private final ExpressionParser parser;
	private final ELOStructureElementHandler handler;
	/** Reference targets (folder GUID) in the order they were reached, with their element. */
	private final Map<String, ELOStructureElement> references = new LinkedHashMap<String, ELOStructureElement>();
	/**
	 * Set by the first Document element reached in a run; later ones leave it unchanged.
	 */
	private String parentId = null;

	/**
	 * @param parser evaluates conditions and values; null uses the plain {@link ExpressionParser}
	 * @param handler may be null
	 */
	public ELOStructureGenerator(ELOIXWrapper ixWrapper, ExpressionParser parser, ELOStructureElementHandler handler) {
		this.ixWrapper = ixWrapper;
		this.parser = (parser == null) ? new ExpressionParser() : parser;
		this.handler = handler;
	}

	public void generate(ELOStructureTree tree, ExpressionDictionary dic) throws Exception {
		// Results of an earlier run are cleared, so the getters show only the last run.
		references.clear();
		parentId = null;
		for (ELOStructureElement ele : tree)
			process(ele, ROOT_ID, dic);
	}

	private void process(ELOStructureElement ele, String parent, ExpressionDictionary dic) throws Exception {
		// A false condition skips the element together with all its children.
		if (!isTrue(ele.getCondition(), dic))
			return;
		switch (ele.getType()) {
		case Document:
			// Stored as the parent's GUID, the same form as the reference keys.
			if (parentId == null)
				parentId = ixWrapper.getSordGuid(ixWrapper.getSordId(parent));
			return;
		case Reference:
			// A later Reference to the same folder replaces the element but keeps its first
			// position in the order.
			references.put(ixWrapper.getSordGuid(ixWrapper.getSordId(parent)), ele);
			return;
		case Root:
			String start = ExpressionUtils.convertToString(parser.eval(ele.getValue(), dic));
			// Blank restarts at the repository root; a value starting with the delimiter is looked
			// up as an archive path; anything else is used as an id or GUID.
			if (start == null || start.trim().isEmpty())
				start = ROOT_ID;
			else if (start.startsWith(ixWrapper.getDefaultDelimiter()))
				start = ixWrapper.lookupRepositoryPath(start, ixWrapper.getDefaultDelimiter(), !ele.isMustExist());
			// Trimmed so an id or GUID with surrounding blanks is still used as is.
			processChildren(ele, start.trim(), dic);
			return;
		default:
			break;
		}

		Object value = parser.eval(ele.getValue(), dic);
		String name = ExpressionUtils.convertToString(value);
		// Null and blank are both empty here; IgnoreIfNull skips only a null result, so a blank
		// string still creates a folder named "". SkipLevel hangs the children under the current
		// parent.
		if (name == null || name.trim().isEmpty()) {
			EmptyFolderBehavior efb = ele.getEmptyFolderBehavior();
			if (efb == EmptyFolderBehavior.ThrowError)
				throw new Exception("Empty folder name for structure element " + ele.getValue());
			if (efb == EmptyFolderBehavior.Ignore || (efb == EmptyFolderBehavior.IgnoreIfNull && value == null))
				return;
			if (efb == EmptyFolderBehavior.SkipLevel) {
				processChildren(ele, parent, dic);
				return;
			}
			name = (name == null) ? "" : name;
		}
		// Trimmed before lookup and creation, so " A " and "A" name the same folder.
		name = name.trim();

		IXConnIXServicePortIF_2 ix = ixWrapper.getIx().ix();
		Sord sord = findFolder(parent, name, ele.isPartialName());
		boolean isNew = (sord == null);
		if (isNew) {
			if (ele.isMustExist())
				throw new Exception("Folder " + name + " does not exist below " + parent);
			// Mask, sort order and ACL are set only on a new folder; an existing one keeps its
			// own.
			sord = ix.createSord(parent, isEmpty(ele.getMaskId()) ? "0" : ele.getMaskId(), EditInfoC.mbSord).getSord();
			sord.setName(name);
			// A freshly created Sord may come without details.
			if (sord.getDetails() == null)
				sord.setDetails(new SordDetails());
			sord.getDetails().setSortOrder(ele.getSort().ordinal());
			List<AclItem> acl = aclItems(ele, dic);
			if (!acl.isEmpty())
				sord.setAclItems(acl.toArray(new AclItem[0]));
		}

		ELOStructureElementContext eleCtx = new ELOStructureElementContext(ele, sord, isNew);
		// Runs for existing folders too, so the handler can ask for a checkin through
		// needsCheckin.
		if (handler != null)
			handler.beforeCheckin(eleCtx);
		if (isNew || eleCtx.isNeedsCheckin()) {
			// Without a lock; the returned id is what the log and afterCheckin see.
			sord.setId(ix.checkinSord(sord, SORD_ALL, LockC.NO));
			if (logger.isDebugEnabled())
				logger.debug((isNew ? "Created" : "Updated") + " structure folder " + name + " (" + sord.getId() + ")");
			if (handler != null)
				handler.afterCheckin(eleCtx);
		}

		// Children and references get the GUID, for new and existing folders alike.
		String folderId = sord.getGuid();
		// Only a leaf folder becomes a reference target.
		if (ele.getChildren().isEmpty())
			references.put(folderId, ele);
		else
			processChildren(ele, folderId, dic);
	}

	private void processChildren(ELOStructureElement ele, String parent, ExpressionDictionary dic) throws Exception {
		for (ELOStructureElement child : ele.getChildren())
			process(child, parent, dic);
	}

	/** The folder below the parent named exactly so (case ignored), or starting so when partial. */
	private Sord findFolder(String parent, String name, boolean partial) throws Exception {
		IXConnIXServicePortIF_2 ix = ixWrapper.getIx().ix();
		FindInfo fi = new FindInfo();
		fi.setFindChildren(new FindChildren());
		fi.getFindChildren().setParentId(parent);
		// Direct children of the parent only.
		fi.getFindChildren().setMainParent(true);
		fi.getFindChildren().setEndLevel(1);
		fi.setFindByIndex(new FindByIndex());
		// A trailing * makes the index search a prefix search; the name test below still decides
		// which hit counts.
		fi.getFindByIndex().setName(partial ? name + "*" : name);
		fi.setFindByType(new FindByType());
		fi.getFindByType().setTypeStructures(true);
		FindResult fr = null;
		try {
			// Only the first 100 hits are examined.
			fr = ix.findFirstSords(fi, 100, SordC.mbLean);
			for (Sord s : fr.getSords() == null ? new Sord[0] : fr.getSords()) {
				String n = (s.getName() == null) ? "" : s.getName();
				// The first match in result order wins; with partial names several folders can
				// match.
				if (partial ? n.toLowerCase().startsWith(name.toLowerCase()) : n.equalsIgnoreCase(name))
					return ix.checkoutSord(Integer.toString(s.getId()), SORD_ALL, LockC.NO);
			}
			return null;
		} finally {
			// The search is closed whether a match was found, none was, or an error was thrown.
			if (fr != null)
				ix.findClose(fr.getSearchId());
		}
	}

	private List<AclItem> aclItems(ELOStructureElement ele, ExpressionDictionary dic) throws Exception {
		List<AclItem> ret = new ArrayList<AclItem>();
		for (ELOStructureElementAclItem item : ele.getAclItems()) {
			if (!isTrue(item.getCondition(), dic))
				continue;
			String who = ExpressionUtils.convertToString(parser.eval(item.getUserOrGroupId(), dic));
			// An id that evaluates to empty adds no ACL item.
			if (!isEmpty(who))
				ret.add(ixWrapper.toAclItem(who, item.getRights()));
		}
		return ret;
	}

	private boolean isTrue(String condition, ExpressionDictionary dic) throws Exception {
		// Null or blank counts as true.
		return isEmpty(condition) || ExpressionUtils.convertToBool(parser.eval(condition, dic));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** Reference targets by folder GUID, in the order they were reached. */
	public Map<String, ELOStructureElement> getReferences() {
		// The live map, not a copy; the next generate call clears it.
		return references;
	}

	/** The folder of the first Document element, null when there is none. */
	public String getParentId() {
		return parentId;
	}
}
