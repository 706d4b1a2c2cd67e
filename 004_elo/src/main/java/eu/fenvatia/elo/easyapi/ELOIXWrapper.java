package eu.fenvatia.elo.easyapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.elo.ix.client.AclItem;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.ClientInfo;
import de.elo.ix.client.DeleteOptions;
import de.elo.ix.client.DocVersion;
import de.elo.ix.client.Document;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnFactory;
import de.elo.ix.client.IXConnIXServicePortIF_2;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServicePortC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramZ;
import de.elo.ix.client.WFNode;
import de.elo.ix.client.WFTypeC;
import eu.fenvatia.elo.easyapi.parameters.StoreDocumentVersionParameters;
import eu.fenvatia.elo.easyapi.utils.StringUtils;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

/**
 * One IX session with the everyday operations of the import and remoting code on top of it. The
 * constructor only stores the config; {@link #checkConnection()} logs in and reconnects a lost
 * session. All methods are synchronized, so a wrapper can be cached and shared by threads.
 * <p>
 * Object ids may be given as numeric id or GUID. Archive paths name a folder chain below the
 * repository root, each level preceded by the delimiter ("¶A¶B").
 */
public class ELOIXWrapper implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(ELOIXWrapper.class);

	/** Version reported to the IX at login. */
	private static final String APP_VERSION = "1.0";
	private static final String DEFAULT_DELIMITER = "¶";
	private static final String ROOT_ID = "1";
	private static final String FREE_MASK_ID = "0";
	/** All members of a Sord, for checkout and checkin. */
	private static final SordZ SORD_ALL = EditInfoC.mbSord.getSordZ();
	/**
	 * -1L has every bit set, selecting all members of the diagram for checkout and checkin.
	 */
	private static final WFDiagramZ WF_ALL = new WFDiagramZ(-1L);
	/**
	 * Hits fetched per search request.
	 */
	private static final int FIND_PAGE = 200;

	/** Registered functions of the IX plug-in that goes with this product. */
	private static final String RF_PLUGIN_BUILD_VERSION = "RF_fenvatia_GetPluginBuildVersion";
	private static final String RF_UPDATE_FILE_CACHE_ENTRY = "RF_fenvatia_UpdateFileCacheEntry";

	/** ACL rights letters in the order of their access bits: read, write, delete, edit, list, permissions. */
	private static final String ACL_RIGHTS = "RWDELP";

	private final ELOIXConfig config;
	private IXConnFactory factory = null;
	private IXConnection conn = null;

	public ELOIXWrapper(ELOIXConfig config) {
		this.config = config;
	}

	public ELOIXConfig getConfig() {
		return config;
	}

	// ------------------------------------------------------------------ connection

	/**
	 * Logs in when there is no session and checks a present session with a ping; a lost session is
	 * replaced. Once {@link ELOGlobal#ShutdownAllConnections} is set, no new session is opened.
	 */
	public synchronized void checkConnection() throws Exception {
		if (conn != null) {
			try {
				// Used as ping: any failure counts as a lost session.
				conn.ix().getServerInfo();
				return;
			} catch (Exception ex) {
				if (logger.isWarnEnabled())
					logger.warn("IX session to " + config.getRepositoryUrl() + " lost, reconnecting: " + ex.getMessage());
				// logout also releases the factory, so connect starts from scratch.
				logout();
			}
		}
		connect();
	}

	/** Logs in anew, closing a present session first. */
	public synchronized void login() throws Exception {
		logout();
		connect();
	}

	private void connect() throws Exception {
		// Only new logins are blocked; an open session stays usable.
		if (ELOGlobal.ShutdownAllConnections)
			throw new IllegalStateException("IX connections are shut down, no login to " + config.getRepositoryUrl());
		factory = new IXConnFactory(config.getRepositoryUrl(), config.getApplicationID(), APP_VERSION);
		try {
			// A ticket takes precedence over user name and password.
			if (!StringUtils.isEmptyString(config.getTicketId())) {
				ClientInfo ci = new ClientInfo();
				ci.setTicket(config.getTicketId());
				ci.setLanguage(config.getLanguage());
				ci.setCountry(config.getCountry());
				conn = factory.createFromTicket(ci);
			} else {
				// An empty runAs is passed as null, so the session acts for the login user.
				conn = factory.create(config.getUserName(), config.getPassword(), computerName(), StringUtils.isEmptyString(config.getRunAs()) ? null : config.getRunAs());
				ClientInfo ci = conn.getLoginResult().getClientInfo();
				// Language and country go into the client info of the login result; without client
				// info they stay unset.
				if (ci != null) {
					ci.setLanguage(config.getLanguage());
					ci.setCountry(config.getCountry());
				}
			}
		} catch (Exception ex) {
			// A failed login releases the factory. conn stays null, as connect is only reached
			// without a session.
			factory.done();
			factory = null;
			throw ex;
		}
		if (logger.isInfoEnabled())
			logger.info("Logged in to " + config.getRepositoryUrl() + " as " + conn.getLoginResult().getUser().getName());
	}

	private static String computerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			// A host name that cannot be resolved does not stop the login.
			return "localhost";
		}
	}

	/** Ends the session; harmless when there is none. */
	public synchronized void logout() {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception ex) {
				if (logger.isDebugEnabled())
					logger.debug("Error closing IX session: " + ex.getMessage());
			}
			// Cleared even when close failed, so the next checkConnection logs in anew.
			conn = null;
		}
		if (factory != null) {
			factory.done();
			factory = null;
		}
	}

	@Override
	public void close() {
		logout();
	}

	/** The session; logs in first when there is none yet. */
	public synchronized IXConnection getIx() {
		// Only a missing session leads to a login here; a present one is not pinged. Checked
		// errors become IllegalStateException, so callers need no throws clause.
		if (conn == null) {
			try {
				checkConnection();
			} catch (Exception ex) {
				throw new IllegalStateException("No IX session to " + config.getRepositoryUrl() + ": " + ex.getMessage(), ex);
			}
		}
		return conn;
	}

	public IXServicePortC getCons() {
		return getIx().getCONST();
	}

	private IXConnIXServicePortIF_2 ix() {
		return getIx().ix();
	}

	/** Licensee of the server licence, as the IX reports it. */
	public synchronized String getLicenseeName() throws Exception {
		return ix().getServerInfo().getLicense().getLicenseeName();
	}

	public synchronized int getActiveUserId() {
		return getIx().getLoginResult().getUser().getId();
	}

	public synchronized String getActiveUserName() throws IOException {
		return getIx().getLoginResult().getUser().getName();
	}

	/** Name of the repository, which is the name of its root folder. */
	public synchronized String getArcName() throws IOException {
		// The root folder has id 1.
		return ix().checkoutSord(ROOT_ID, SordC.mbLean, LockC.NO).getName();
	}

	public String getDefaultDelimiter() {
		return DEFAULT_DELIMITER;
	}

	/** true when the user belongs to one of the groups (names or ids, case ignored). */
	public synchronized boolean isMemberOf(String userName, String[] groups) throws Exception {
		// The map holds every user twice, by lower-case name and by id, so userName may also be an
		// id.
		Map<String, UserInfo> users = allUsers();
		UserInfo user = users.get(userName.toLowerCase());
		if (user == null || groups == null)
			return false;
		Set<Integer> groupIds = new HashSet<Integer>();
		for (String group : groups) {
			// A known name or id is resolved through the map; an unknown number is still taken as
			// an id.
			UserInfo g = users.get(group.trim().toLowerCase());
			if (g != null)
				groupIds.add(g.getId());
			else if (ExpressionUtils.isNumeric(group.trim()))
				groupIds.add(Integer.parseInt(group.trim()));
		}
		// A user without a group list belongs to no group.
		for (int id : user.getGroupList() == null ? new int[0] : user.getGroupList()) {
			if (groupIds.contains(id))
				return true;
		}
		return false;
	}

	/** Users and groups by lower-case name and by id. */
	private Map<String, UserInfo> allUsers() throws Exception {
		Map<String, UserInfo> ret = new HashMap<String, UserInfo>();
		for (UserInfo ui : ix().checkoutUsers(null, CheckoutUsersC.BY_IDS, LockC.NO)) {
			ret.put(ui.getName().toLowerCase(), ui);
			ret.put(Integer.toString(ui.getId()), ui);
		}
		return ret;
	}

	/** Id of a user or group, -1 when unknown. */
	public synchronized int lookupUserName(String name) throws Exception {
		if (StringUtils.isEmptyString(name))
			return -1;
		try {
			// Any RemoteException, not just an unknown name, gives -1.
			return ix().checkoutUsers(new String[] { name }, CheckoutUsersC.BY_IDS, LockC.NO)[0].getId();
		} catch (java.rmi.RemoteException ex) {
			if (logger.isDebugEnabled())
				logger.debug("User " + name + " not found: " + ex.getMessage());
			return -1;
		}
	}

	// ------------------------------------------------------------------ paths and lookups

	/** Id (GUID) of the folder of an archive path; an error when it does not exist. */
	public String lookupRepositoryPath(String arcPath, String delim) throws Exception {
		return lookupRepositoryPath(arcPath, delim, false);
	}

	/** Id (GUID) of the folder of an archive path; with create, missing levels are created. */
	public synchronized String lookupRepositoryPath(String arcPath, String delim, boolean create) throws Exception {
		List<String> names = splitPath(arcPath, delim);
		// An empty or null path, or one of delimiters only, means the root.
		if (names.isEmpty())
			return getSordGuid(Integer.parseInt(ROOT_ID));
		try {
			// The path is rebuilt with the default delimiter from trimmed, non-empty names: "/A//B
			// " with delim "/" becomes "ARCPATH:¶A¶B".
			return ix().checkoutSord("ARCPATH:" + DEFAULT_DELIMITER + String.join(DEFAULT_DELIMITER, names), SordC.mbOnlyId, LockC.NO).getGuid();
		} catch (java.rmi.RemoteException ex) {
			// Every RemoteException counts as a missing path here.
			if (!create)
				throw new Exception("Repository path not found: " + arcPath, ex);
		}
		return createRepositoryPath(arcPath, delim);
	}

	/** Finds or creates the folder chain of an archive path and returns the id (GUID) of its last folder. */
	public synchronized String createRepositoryPath(String arcPath, String delim) throws Exception {
		List<String> names = splitPath(arcPath, delim);
		if (names.isEmpty())
			return getSordGuid(Integer.parseInt(ROOT_ID));
		Sord[] sords = new Sord[names.size()];
		for (int i = 0; i < sords.length; i++) {
			sords[i] = new Sord();
			sords[i].setName(names.get(i));
			// Levels that are created get the free mask.
			sords[i].setMask(Integer.parseInt(FREE_MASK_ID));
		}
		// One id per level; the last is the deepest folder.
		int[] ids = ix().checkinSordPath(ROOT_ID, sords, SordC.mbLean);
		if (logger.isDebugEnabled())
			logger.debug("Repository path " + arcPath + " -> " + ids[ids.length - 1]);
		return getSordGuid(ids[ids.length - 1]);
	}

	/** The names of a path; it may start with the delimiter, empty levels are dropped. */
	private static List<String> splitPath(String arcPath, String delim) {
		if (StringUtils.isEmptyString(delim))
			delim = DEFAULT_DELIMITER;
		List<String> ret = new ArrayList<String>();
		if (arcPath == null)
			return ret;
		// Pattern.quote makes delimiters such as "." or "|" literal.
		for (String name : arcPath.split(java.util.regex.Pattern.quote(delim))) {
			if (!name.trim().isEmpty())
				ret.add(name.trim());
		}
		return ret;
	}

	/** GUID of the first object whose index field equals the value (optionally of one mask); "" when there is none. */
	public synchronized String findFirstSord(String key, String value, String maskName) throws Exception {
		String[] ids = find(new String[] { key }, new String[] { value }, maskName, null, 1);
		return ids.length > 0 ? ids[0] : "";
	}

	/** GUIDs of all objects matching every given index value (and the short name, when given); never null. */
	public synchronized String[] findIdsByIndex(String[] names, String[] values, String maskName, String shortName) throws Exception {
		return find(names, values, maskName, shortName, Integer.MAX_VALUE);
	}

	private String[] find(String[] names, String[] values, String maskName, String shortName, int max) throws Exception {
		FindByIndex fbi = new FindByIndex();
		if (!StringUtils.isEmptyString(maskName))
			fbi.setMaskId(maskName);
		if (!StringUtils.isEmptyString(shortName))
			fbi.setName(shortName);
		List<ObjKey> keys = new ArrayList<ObjKey>();
		for (int i = 0; names != null && i < names.length; i++) {
			ObjKey ok = new ObjKey();
			ok.setName(names[i]);
			// A missing or null value searches for the empty text.
			ok.setData(new String[] { (values == null || i >= values.length || values[i] == null) ? "" : values[i] });
			keys.add(ok);
		}
		fbi.setObjKeys(keys.toArray(new ObjKey[0]));
		FindInfo fi = new FindInfo();
		fi.setFindByIndex(fbi);

		List<String> ret = new ArrayList<String>();
		FindResult fr = null;
		try {
			// The first page asks for no more than needed: 1 hit for findFirstSord, 200 otherwise.
			fr = ix().findFirstSords(fi, Math.min(max, FIND_PAGE), SordC.mbLean);
			while (true) {
				for (Sord s : fr.getSords() == null ? new Sord[0] : fr.getSords()) {
					if (ret.size() < max)
						ret.add(s.getGuid());
				}
				// Pages are read until the IX reports no more or max hits are taken. The offset of
				// the next page equals the hits taken so far, as every hit below the cap is kept.
				if (!fr.isMoreResults() || ret.size() >= max)
					break;
				fr = ix().findNextSords(fr.getSearchId(), ret.size(), FIND_PAGE, SordC.mbLean);
			}
		} finally {
			// The search is closed also after an error.
			if (fr != null)
				ix().findClose(fr.getSearchId());
		}
		return ret.toArray(new String[0]);
	}

	public synchronized int getSordId(String objId) throws Exception {
		return ix().checkoutSord(objId, SordC.mbOnlyId, LockC.NO).getId();
	}

	public synchronized String getSordGuid(int id) throws Exception {
		return ix().checkoutSord(Integer.toString(id), SordC.mbOnlyId, LockC.NO).getGuid();
	}

	public synchronized int getSordType(String objId) throws Exception {
		return ix().checkoutSord(objId, SordC.mbLean, LockC.NO).getType();
	}

	public synchronized String getParentID(String objId) throws Exception {
		return Integer.toString(ix().checkoutSord(objId, SordC.mbLean, LockC.NO).getParentId());
	}

	// ------------------------------------------------------------------ move, reference, delete, link, ACL

	/** Moves the object from its main parent into the new parent. */
	public synchronized void moveObject(String objId, String newParentId) throws Exception {
		Sord sord = ix().checkoutSord(objId, SordC.mbLean, LockC.NO);
		int newParent = getSordId(newParentId);
		// Compared as numeric ids, so newParentId may be an id or a GUID. A move into the current
		// parent does nothing.
		if (sord.getParentId() == newParent)
			return;
		ix().refSord(Integer.toString(sord.getParentId()), Integer.toString(newParent), objId, -1);
	}

	/** Adds a reference of the object in the folder. */
	public synchronized void createReference(String objId, String parentId) throws Exception {
		// With no old parent a reference is added and the object stays where it is.
		ix().refSord(null, parentId, objId, -1);
	}

	public void deleteObject(String objId) throws java.rmi.RemoteException {
		deleteObject(objId, false);
	}

	/** Deletes the object (and what lies below it); deleteFinally removes it for good. */
	public synchronized void deleteObject(String objId, boolean deleteFinally) throws java.rmi.RemoteException {
		DeleteOptions opts = new DeleteOptions();
		opts.setDeleteFinally(deleteFinally);
		ix().deleteSord(null, objId, LockC.NO, opts);
	}

	/** Gives the object the ACL of another object (e.g. its new parent). */
	public synchronized void copyACL(String fromId, String toId) throws Exception {
		// Only the target is locked. Both the ACL string and the ACL items are copied.
		Sord from = ix().checkoutSord(fromId, SORD_ALL, LockC.NO);
		Sord to = ix().checkoutSord(toId, SORD_ALL, LockC.YES);
		to.setAcl(from.getAcl());
		to.setAclItems(from.getAclItems());
		ix().checkinSord(to, SORD_ALL, LockC.YES);
	}

	/** Moves the objects linked with the object into newParentId, or (null) into the object's own parent. */
	public synchronized void moveLinkedObjects(String objId, String newParentId) throws Exception {
		Sord sord = ix().checkoutSord(objId, SORD_ALL, LockC.NO);
		// An empty newParentId moves the links into the parent of objId.
		String target = StringUtils.isEmptyString(newParentId) ? Integer.toString(sord.getParentId()) : newParentId;
		for (String linkId : sord.getLinks() == null ? new String[0] : sord.getLinks()) {
			if (logger.isDebugEnabled())
				logger.debug("Moving linked object " + linkId + " to " + target);
			moveObject(linkId, target);
		}
	}

	/** Links the object with each of the others. */
	public synchronized void addLink(String fromId, String... toIds) throws Exception {
		ix().linkSords(fromId, toIds, null);
	}

	/**
	 * Sets the ACL of an object of the type ("workflow": a running workflow, else a repository
	 * object). Each item is "&lt;user or group name or id&gt;[:&lt;rights&gt;]", rights being letters of
	 * RWDELP (read, write, delete, edit, list, permissions), read when left out.
	 */
	public synchronized void setAclItems(String id, String type, String[] items) throws Exception {
		List<AclItem> acl = new ArrayList<AclItem>();
		for (String item : items == null ? new String[0] : items) {
			if (StringUtils.isEmptyString(item))
				continue;
			// The last colon splits, so "Sales:RW" gives name "Sales" and rights "RW", while
			// "Sales:" or "Sales" give read.
			int pos = item.lastIndexOf(':');
			acl.add(toAclItem(pos < 0 ? item : item.substring(0, pos), pos < 0 ? null : item.substring(pos + 1)));
		}
		// Either way the whole item list is replaced by the given items; no items leaves an empty
		// list.
		if ("workflow".equalsIgnoreCase(type)) {
			WFDiagram wf = ix().checkoutWorkFlow(id, WFTypeC.ACTIVE, WF_ALL, LockC.YES);
			wf.setAclItems(acl.toArray(new AclItem[0]));
			ix().checkinWorkFlow(wf, WF_ALL, LockC.YES);
		} else {
			Sord sord = ix().checkoutSord(id, SORD_ALL, LockC.YES);
			sord.setAclItems(acl.toArray(new AclItem[0]));
			ix().checkinSord(sord, SORD_ALL, LockC.YES);
		}
	}

	/** An ACL entry for a user or group (name or id) with rights letters of RWDELP (null: read). */
	AclItem toAclItem(String userOrGroup, String rights) throws Exception {
		AclItem ai = new AclItem();
		String name = userOrGroup.trim();
		// A numeric name is taken as id without a lookup; an unknown name gives -1 and fails
		// below.
		int id = ExpressionUtils.isNumeric(name) ? Integer.parseInt(name) : lookupUserName(name);
		if (id < 0)
			throw new Exception("Unknown user or group in ACL: " + name);
		ai.setId(id);
		ai.setName(name);
		int access = 0;
		// Each letter sets the bit of its position in RWDELP: R=1, W=2, D=4, E=8, L=16, P=32. So
		// "rw" gives 3 and "RWL" gives 19. Other letters are ignored, so rights made only of
		// unknown letters give 0.
		for (char c : (StringUtils.isEmptyString(rights) ? "R" : rights).toUpperCase().toCharArray()) {
			int bit = ACL_RIGHTS.indexOf(c);
			if (bit >= 0)
				access |= 1 << bit;
		}
		ai.setAccess(access);
		return ai;
	}

	// ------------------------------------------------------------------ keywording

	public void setKeywordingFormElement(String objId, String key, String value) throws Exception {
		setKeywordingFormElements(objId, new String[] { key }, new String[] { value });
	}

	/** Sets index fields of an object (names as ELOSord.setMetaValue takes them) and checks it in. */
	public synchronized void setKeywordingFormElements(String objId, String[] keys, String[] vals) throws Exception {
		// The lock is released below when setting a field fails, so the object is not left locked.
		Sord sord = ix().checkoutSord(objId, SORD_ALL, LockC.YES);
		try {
			setKeys(sord, keys, vals);
		} catch (Exception ex) {
			ix().checkinSord(sord, SordC.mbOnlyUnlock, LockC.YES);
			throw ex;
		}
		ix().checkinSord(sord, SORD_ALL, LockC.YES);
	}

	private void setKeys(Sord sord, String[] keys, String[] vals) throws Exception {
		// Gives ELOSord an array rather than null.
		if (sord.getObjKeys() == null)
			sord.setObjKeys(new ObjKey[0]);
		ELOSord es = new ELOSord(sord, this);
		for (int i = 0; keys != null && i < keys.length; i++) {
			// A missing or null value sets the field to the empty text.
			String val = (vals == null || i >= vals.length || vals[i] == null) ? "" : vals[i];
			es.setMetaValue(keys[i], val);
		}
	}

	// ------------------------------------------------------------------ new objects

	/** A new, not yet saved document of the mask below the parent. */
	public synchronized ELOSord newDocument(String maskId, String parentId) throws Exception {
		ELOSord ret = new ELOSord(ix().createDoc(parentId, maskId, null, EditInfoC.mbSordDocAtt).getSord(), this);
		ret.setNewSord(true);
		return ret;
	}

	/** A new, not yet saved folder of the mask below the parent. */
	public synchronized ELOSord newFolder(String maskId, String parentId) throws Exception {
		ELOSord ret = new ELOSord(ix().createSord(parentId, maskId, EditInfoC.mbSord).getSord(), this);
		ret.setNewSord(true);
		return ret;
	}

	// ------------------------------------------------------------------ documents

	/**
	 * Stores a new document below the parent and returns its GUID. Empty dates, mask or ACL leave
	 * the IX defaults; the file name goes into ELO_FNAME.
	 */
	public synchronized String storeDocument(File doc, File sig, String shortName, String memoText, String iDateIso, String xDateIso, String maskId,
			String[] keyNames, String[] keyVals, String parentId, String acl) throws Exception {
		// An empty parent stores in the root; an empty mask uses the free mask.
		EditInfo ei = ix().createDoc(StringUtils.isEmptyString(parentId) ? ROOT_ID : parentId, StringUtils.isEmptyString(maskId) ? FREE_MASK_ID : maskId, null, EditInfoC.mbSordDocAtt);
		Sord sord = ei.getSord();
		// Without a short name the file name without its extension is used: "scan.v2.pdf" gives
		// "scan.v2".
		sord.setName(StringUtils.isEmptyString(shortName) ? baseName(doc.getName()) : shortName);
		if (!StringUtils.isEmptyString(memoText))
			sord.setDesc(memoText);
		if (!StringUtils.isEmptyString(iDateIso))
			sord.setIDateIso(iDateIso);
		if (!StringUtils.isEmptyString(xDateIso))
			sord.setXDateIso(xDateIso);
		if (!StringUtils.isEmptyString(acl))
			sord.setAcl(acl);
		setKeys(sord, keyNames, keyVals);
		// Set after the caller's keys, so it overrides an ELO_FNAME among them.
		setKeys(sord, new String[] { "ELO_FNAME" }, new String[] { doc.getName() });
		return checkinDocument(null, sord, doc, sig, null, null);
	}

	/** Stores a new document in the repository root from the parameters and returns its GUID. */
	public synchronized String storeDocument(ELOStoreDocumentParameters p) throws Exception {
		EditInfo ei = ix().createDoc(ROOT_ID, StringUtils.isEmptyString(p.getKeywordingFormName()) ? FREE_MASK_ID : p.getKeywordingFormName(), null,
				EditInfoC.mbSordDocAtt);
		Sord sord = ei.getSord();
		String fileName = StringUtils.isEmptyString(p.getAltFileName()) ? p.getDocFile().getName() : p.getAltFileName();
		sord.setName(StringUtils.isEmptyString(p.getShortName()) ? baseName(fileName) : p.getShortName());
		// The memo is set as given, even when empty or null.
		sord.setDesc(p.getMemoText());
		if (!StringUtils.isEmptyString(p.getXDate()))
			sord.setXDateIso(p.getXDate());
		setKeys(sord, p.getKeywordingFormIndexes(), p.getKeywordingFormValues());
		// The alternative file name, when given, is the one stored in ELO_FNAME.
		setKeys(sord, new String[] { "ELO_FNAME" }, new String[] { fileName });
		return checkinDocument(null, sord, p.getDocFile(), null, null, null);
	}

	/**
	 * objId null: checks in the (new) Sord of the edit info with the file and returns its GUID;
	 * otherwise adds a version to that document, together with the Sord of the edit info when given.
	 */
	public synchronized String storeDocumentVersion(String objId, File doc, File sig, String version, String comment, EditInfo ei) throws Exception {
		Sord sord = (ei == null) ? null : ei.getSord();
		if (objId == null) {
			if (sord == null)
				throw new Exception("storeDocumentVersion: no object id and no Sord");
			String guid = checkinDocument(null, sord, doc, sig, version, comment);
			// Writes id and GUID back into the caller's Sord, so the edit info then names the
			// stored object.
			sord.setId(getSordId(guid));
			sord.setGuid(guid);
			return guid;
		}
		// The document is locked; a failed checkin releases the lock in the catch below.
		ix().checkoutDoc(objId, null, EditInfoC.mbSordDoc, LockC.YES);
		try {
			return checkinDocument(objId, sord, doc, sig, version, comment);
		} catch (Exception ex) {
			unlock(objId);
			throw ex;
		}
	}

	/** Adds a new work version to an existing document and returns the document's GUID. */
	public String storeDocumentVersion(String objId, File doc, File sig, String version, String comment) throws Exception {
		return storeDocumentVersion(objId, doc, sig, version, comment, null);
	}

	/** Adds a new work version read from a stream to an existing document. */
	public synchronized void storeDocumentVersion(StoreDocumentVersionParameters p) throws Exception {
		ix().checkoutDoc(p.getGuidObject(), null, EditInfoC.mbSordDoc, LockC.YES);
		try {
			Document d = new Document();
			d.setObjId(p.getGuidObject());
			d.setDocs(new DocVersion[] { newVersion(p.getDocFileName(), p.getVersion(), p.getComment()) });
			d = ix().checkinDocBegin(d);
			// The stream is sent with the declared size and a generic content type.
			d.getDocs()[0].setUploadResult(getIx().upload(d.getDocs()[0].getUrl(), p.getDocStream(), p.getDocFileSize(), "application/octet-stream"));
			ix().checkinDocEnd(null, null, d, LockC.YES);
		} catch (Exception ex) {
			unlock(p.getGuidObject());
			throw ex;
		}
	}

	/** Attaches a file to the document (it becomes the document's current attachment). */
	public synchronized void addAttachment(String objId, String filePath) throws Exception {
		storeExtraFile(objId, new File(filePath), false);
	}

	/** Stores a preview rendition of the document. */
	public synchronized void storeDocumentPreview(String objId, String filePath) throws Exception {
		storeExtraFile(objId, new File(filePath), true);
	}

	private void storeExtraFile(String objId, File file, boolean preview) throws Exception {
		ix().checkoutDoc(objId, null, EditInfoC.mbSordDocAtt, LockC.YES);
		try {
			Document d = new Document();
			d.setObjId(objId);
			DocVersion[] files = new DocVersion[] { newVersion(file.getName(), null, null) };
			if (preview)
				d.setPreviews(files);
			else
				d.setAtts(files);
			d = ix().checkinDocBegin(d);
			// The upload URL comes from the document returned by checkinDocBegin.
			DocVersion dv = preview ? d.getPreviews()[0] : d.getAtts()[0];
			dv.setUploadResult(getIx().upload(dv.getUrl(), file));
			ix().checkinDocEnd(null, null, d, LockC.YES);
		} catch (Exception ex) {
			unlock(objId);
			throw ex;
		}
	}

	/** Releases the lock of a failed change; a failure here is only logged. */
	private void unlock(String objId) {
		try {
			// Checks in only the unlock, with no member changes.
			ix().checkinSord(ix().checkoutSord(objId, SordC.mbOnlyId, LockC.NO), SordC.mbOnlyUnlock, LockC.YES);
		} catch (Exception ex) {
			if (logger.isWarnEnabled())
				logger.warn("Cannot unlock " + objId + ": " + ex.getMessage());
		}
	}

	/** Uploads the file (and signature) as new work version; sord null = existing object objId. Returns the GUID. */
	private String checkinDocument(String objId, Sord sord, File doc, File sig, String version, String comment) throws Exception {
		Document d = new Document();
		d.setObjId(objId);
		d.setDocs(new DocVersion[] { newVersion(doc.getName(), version, comment) });
		// A signature is sent only when it is an existing file.
		if (sig != null && sig.isFile())
			d.setSigs(new DocVersion[] { newVersion(sig.getName(), null, null) });
		d = ix().checkinDocBegin(d);
		d.getDocs()[0].setUploadResult(getIx().upload(d.getDocs()[0].getUrl(), doc));
		// Uploaded only when checkinDocBegin returned a signature entry.
		if (d.getSigs() != null && d.getSigs().length > 0)
			d.getSigs()[0].setUploadResult(getIx().upload(d.getSigs()[0].getUrl(), sig));
		// Without sord only the document part is checked in, not the Sord members.
		d = ix().checkinDocEnd(sord, sord == null ? null : SORD_ALL, d, LockC.YES);
		// The result carries the numeric id; the GUID takes one more IX call.
		String guid = getSordGuid(Integer.parseInt(d.getObjId()));
		if (logger.isDebugEnabled())
			logger.debug("Stored " + doc.getName() + " in " + guid);
		return guid;
	}

	private static DocVersion newVersion(String fileName, String version, String comment) {
		DocVersion dv = new DocVersion();
		// The extension is what follows the last dot: "a.tar.gz" gives "gz", "README" gives "".
		int pos = fileName == null ? -1 : fileName.lastIndexOf('.');
		dv.setExt(pos < 0 ? "" : fileName.substring(pos + 1));
		// An empty version label is passed as null.
		dv.setVersion(StringUtils.isEmptyString(version) ? null : version);
		dv.setComment(comment);
		return dv;
	}

	/**
	 * Download URL of a document version (docId null or empty: the work version); the facts of the
	 * version go into info.
	 */
	public synchronized String getDocumentURL(String objId, String docId, ELODocumentInfo info) throws Exception {
		EditInfo ei = ix().checkoutDoc(objId, StringUtils.isEmptyString(docId) ? null : docId, EditInfoC.mbSordDoc, LockC.NO);
		DocVersion[] docs = ei.getDocument() == null ? null : ei.getDocument().getDocs();
		if (docs == null || docs.length == 0)
			throw new Exception("Object " + objId + " has no document" + (StringUtils.isEmptyString(docId) ? "" : " version " + docId));
		// The first entry is the version asked for.
		DocVersion dv = docs[0];
		if (info != null) {
			info.setObjectId(ei.getSord().getGuid());
			info.setDocGuid(dv.getGuid());
			info.setUrl(dv.getUrl());
			info.setExtension(dv.getExt() == null ? "" : dv.getExt());
			info.setSize(dv.getSize());
			info.setComment(dv.getComment());
			info.setVersion(dv.getVersion());
		}
		return dv.getUrl();
	}

	/** The work version in a temporary file (removed when the program ends). */
	public synchronized File downloadDocument(String objId) throws Exception {
		ELODocumentInfo info = new ELODocumentInfo();
		String url = getDocumentURL(objId, null, info);
		// Files without an extension get ".bin".
		File file = File.createTempFile("elodoc", info.getExtension().isEmpty() ? ".bin" : "." + info.getExtension());
		file.deleteOnExit();
		getIx().download(url, file);
		return file;
	}

	/** The work version as a stream, with its document info. */
	public synchronized ELODocumentInputStream downloadDocumentAsStream(String objId) throws Exception {
		ELODocumentInfo info = new ELODocumentInfo();
		String url = getDocumentURL(objId, null, info);
		// The caller owns the returned stream and has to close it.
		return new ELODocumentInputStream(getIx().download(url, 0, -1), info);
	}

	// ------------------------------------------------------------------ workflows

	/** Starts a workflow from the template on the object and returns its id. */
	public synchronized int startWorkflow(String objId, String template, String name) throws java.rmi.RemoteException {
		int id = ix().startWorkFlow(template, name, objId);
		if (logger.isDebugEnabled())
			logger.debug("Workflow " + name + " (" + template + ") started on " + objId + ": " + id);
		return id;
	}

	/**
	 * Starts a workflow from the template with the users of nodes replaced (node id to user id)
	 * and dictionary variables in node names filled in; returns its id.
	 */
	public synchronized int compileWorkflow(String objId, String template, String name, ExpressionDictionary dic, HashMap<Integer, Object> nodeUserIds)
			throws Exception {
		int id = startWorkflow(objId, template, name);
		// The started workflow is checked out locked to change its nodes, then checked in.
		WFDiagram wf = ix().checkoutWorkFlow(Integer.toString(id), WFTypeC.ACTIVE, WF_ALL, LockC.YES);
		Map<String, UserInfo> users = null;
		for (WFNode node : wf.getNodes() == null ? new WFNode[0] : wf.getNodes()) {
			Object userId = nodeUserIds == null ? null : nodeUserIds.get(node.getId());
			if (userId != null) {
				// The user list is loaded once, on the first node that needs it.
				if (users == null)
					users = allUsers();
				// The map key is the lower-case name or the id, so the value may be either.
				UserInfo ui = users.get(userId.toString().toLowerCase());
				if (ui == null)
					throw new Exception("Unknown user " + userId + " for workflow node " + node.getId());
				node.setUserId(ui.getId());
				node.setUserName(ui.getName());
			}
			if (dic != null && node.getName() != null)
				node.setName(ExpressionParser.replaceVariables(node.getName(), dic));
		}
		ix().checkinWorkFlow(wf, WF_ALL, LockC.YES);
		return id;
	}

	// ------------------------------------------------------------------ IX plug-in

	/** Build version of the product's IX plug-in; an exception or an empty value means it is not installed. */
	public synchronized String getPluginBuildVersion() throws Exception {
		return ix().executeRegisteredFunctionString(RF_PLUGIN_BUILD_VERSION, "");
	}

	/** Stores a file in the file cache of the product's IX plug-in. */
	public synchronized void updateFileCacheEntry(String name, InputStream in) throws IOException {
		Map<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("name", name);
		// The whole stream is read into memory; in is left open for the caller to close.
		param.put("data", in.readAllBytes());
		ix().executeRegisteredFunction(RF_UPDATE_FILE_CACHE_ENTRY, AnyToObject.fromObject(param));
	}

	// ------------------------------------------------------------------ helpers

	private static String baseName(String fileName) {
		int pos = fileName.lastIndexOf('.');
		// pos > 0 keeps names that start with a dot whole: ".profile" stays ".profile".
		return pos > 0 ? fileName.substring(0, pos) : fileName;
	}
}
