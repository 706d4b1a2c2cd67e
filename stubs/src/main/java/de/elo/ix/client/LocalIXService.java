/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import byps.RemoteException;
import de.elo.utils.GUID;
import de.elo.utils.TimeStamp;

/**
 * The service calls of one connection, carried out on its LocalRepository. Objects handed out are copies; the
 * member sets (SordZ ...) are not evaluated, every call returns all members, except that a checkin with an empty
 * member set (SordC.mbOnlyUnlock) writes nothing and only releases the lock.
 * Searches take a snapshot of the matching ids at findFirst and page through it.
 */
public class LocalIXService implements IXConnIXServicePortIF_2 {

    private static final Logger logger = LoggerFactory.getLogger(LocalIXService.class);

    /** Sord type given to new documents; folders get 1. */
    static final int DOCUMENT_TYPE = 254;
    /** Keywording ids that exist without a mask line. */
    private static final int KEY_FNAME = 51, KEY_MAINSCALE = 53;

    private final LocalRepository repo;
    private final UserInfo user;
    private final Set<String> openSearches = new HashSet<>();

    LocalIXService(LocalRepository repo, UserInfo user) {
        this.repo = repo;
        this.user = user;
    }

    // ---------------------------------------------------------------- create, checkin, checkout

    @Override
    public EditInfo createSord(String parentId, String maskId, EditInfoZ editInfoZ) throws RemoteException {
        return newSord(parentId, maskId, false);
    }

    @Override
    public EditInfo createDoc(String parentId, String maskId, String docTemplate, EditInfoZ editInfoZ) throws RemoteException {
        return newSord(parentId, maskId, true);
    }

    /** A new, unsaved Sord (id -1, GUID already given) with an empty key per mask line. */
    private EditInfo newSord(String parentId, String maskId, boolean document) throws RemoteException {
        synchronized (repo) {
            DocMask mask = repo.mask(maskId);
            Sord s = new Sord();
            s.setId(-1);
            s.setGuid(GUID.create());
            s.setParentId((parentId == null || parentId.isEmpty()) ? LocalRepository.ROOT_ID : repo.resolve(parentId).sord.getId());
            s.setMask(mask.getId());
            s.setMaskName(mask.getName());
            s.setType(document ? DOCUMENT_TYPE : 1);
            s.setObjKeys(keysFor(new ObjKey[0], mask));
            s.setAspects(new HashMap<>());
            s.setDetails(new SordDetails());
            s.setIDateIso(LocalRepository.now());
            s.setOwnerName(user.getName());
            s.setOwnerId(user.getId());
            EditInfo ei = new EditInfo();
            ei.setSord(s);
            if (document) {
                ei.setDocument(new Document());
                ei.getDocument().setDocs(new DocVersion[0]);
            }
            ei.setMaskNames(repo.maskNames());
            return ei;
        }
    }

    @Override
    public int checkinSord(Sord sord, SordZ sordZ, LockZ unlockZ) throws RemoteException {
        if (sord == null) throw new RemoteException("checkinSord: sord is null");
        synchronized (repo) {
            LocalRepository.Entry e = (sord.getId() > 0) ? repo.get(sord.getId()) : null;
            if (sordZ != null && sordZ.getBset() == 0) {
                if (e == null) e = repo.find(sord.getGuid());
                if (e != null && LocalRepository.isYes(unlockZ)) unlock(e);
                return (e == null) ? -1 : e.sord.getId();
            }
            Sord in = repo.copy(sord, Sord.class);
            if (e == null) {
                e = insert(in);
            } else {
                LocalRepository.checkLock(e, user.getName());
                DocMask mask = repo.mask(Integer.toString(in.getMask()));
                Sord s = e.sord;
                s.setName(in.getName());
                s.setDesc(in.getDesc());
                s.setMask(mask.getId());
                s.setMaskName(mask.getName());
                s.setType(in.getType());
                s.setKind(in.getKind());
                s.setXDateIso(in.getXDateIso());
                s.setIDateIso(in.getIDateIso());
                s.setDelDateIso(in.getDelDateIso());
                s.setObjKeys(keysFor(in.getObjKeys(), mask));
                s.setAspects(in.getAspects());
                s.setAcl(in.getAcl());
                s.setAclItems(in.getAclItems());
                s.setDetails(in.getDetails());
                s.setTStamp(TimeStamp.now().toString());
            }
            if (LocalRepository.isYes(unlockZ)) e.lockUser = null;
            repo.save(e);
            if (logger.isDebugEnabled()) logger.debug("checkinSord " + e.sord.getId() + " " + e.sord.getGuid() + " by " + user.getName());
            return e.sord.getId();
        }
    }

    /** Stores a new object below its parent (0 = root); a GUID set by the client is kept. */
    private LocalRepository.Entry insert(Sord in) throws RemoteException {
        LocalRepository.Entry parent = repo.get(in.getParentId() <= 0 ? LocalRepository.ROOT_ID : in.getParentId());
        if (isDocument(parent.sord)) throw new RemoteException("[ELOIX:2000] Parent " + parent.sord.getId() + " is a document");
        if (in.getGuid() == null || in.getGuid().isEmpty()) in.setGuid(GUID.create());
        if (!in.getGuid().startsWith("(")) in.setGuid("(" + in.getGuid() + ")");
        if (repo.guidExists(in.getGuid())) throw new RemoteException("[ELOIX:2000] GUID exists already: " + in.getGuid());
        DocMask mask = repo.mask(Integer.toString(in.getMask()));
        LocalRepository.Entry e = new LocalRepository.Entry();
        e.sord = in;
        in.setId(repo.nextObjId());
        in.setParentId(parent.sord.getId());
        in.setMaskName(mask.getName());
        in.setObjKeys(keysFor(in.getObjKeys(), mask));
        if (in.getAspects() == null) in.setAspects(new HashMap<>());
        if (in.getDetails() == null) in.setDetails(new SordDetails());
        if (in.getIDateIso() == null || in.getIDateIso().isEmpty()) in.setIDateIso(LocalRepository.now());
        in.setOwnerName(user.getName());
        in.setOwnerId(user.getId());
        in.setTStamp(TimeStamp.now().toString());
        in.setDoc(0);
        in.setDocVersion(null);
        in.setRefPaths(null);
        in.setLinks(null);
        in.setDeleted(false);
        repo.index(e);
        parent.children.add(in.getId());
        repo.save(parent);
        repo.saveState();
        return e;
    }

    @Override
    public Sord checkoutSord(String objId, SordZ sordZ, LockZ lockZ) throws RemoteException {
        synchronized (repo) {
            LocalRepository.Entry e = repo.resolve(objId);
            lock(e, lockZ);
            return sordOut(e);
        }
    }

    @Override
    public EditInfo checkoutSord(String objId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException {
        return checkoutDoc(objId, null, editInfoZ, lockZ);
    }

    /** docId: null = work version, "-1" = all versions, else a version id or GUID; objId null = owner of docId. */
    @Override
    public EditInfo checkoutDoc(String objId, String docId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException {
        synchronized (repo) {
            LocalRepository.Entry e = (objId == null || objId.isEmpty()) ? repo.findByDoc(docId) : repo.resolve(objId);
            if (e == null) throw new RemoteException("[ELOIX:2000] Document not found: " + docId);
            List<DocVersion> docs = new ArrayList<>();
            for (DocVersion dv : e.versions) {
                boolean wanted = (docId == null || docId.isEmpty()) ? dv.isWorkVersion()
                        : docId.equals("-1") || docId.equals(Integer.toString(dv.getId())) || docId.equalsIgnoreCase(dv.getGuid());
                if (wanted) docs.add(repo.versionOut(dv));
            }
            if (docId != null && !docId.isEmpty() && !docId.equals("-1") && docs.isEmpty()) {
                throw new RemoteException("[ELOIX:2000] Document version not found: " + docId);
            }
            lock(e, lockZ);
            EditInfo ei = new EditInfo();
            ei.setSord(sordOut(e));
            ei.setDocument(new Document());
            ei.getDocument().setObjId(Integer.toString(e.sord.getId()));
            ei.getDocument().setDocs(docs.toArray(new DocVersion[0]));
            ei.getDocument().setAtts(workFiles(e.atts));
            ei.getDocument().setSigs(workFiles(e.sigs));
            ei.getDocument().setPreviews(workFiles(e.previews));
            ei.setMaskNames(repo.maskNames());
            return ei;
        }
    }

    /** A copy of the Sord with the new mask; keys are carried over by name. Nothing is stored. */
    @Override
    public EditInfo changeSordMask(Sord sord, String maskId, EditInfoZ editInfoZ) throws RemoteException {
        synchronized (repo) {
            DocMask mask = repo.mask(maskId);
            Sord s = repo.copy(sord, Sord.class);
            ObjKey[] keys = (s.getObjKeys() == null) ? new ObjKey[0] : s.getObjKeys();
            for (ObjKey k : keys) if (k.getName() != null && !k.getName().isEmpty()) k.setId(-1);
            s.setMask(mask.getId());
            s.setMaskName(mask.getName());
            s.setObjKeys(keysFor(keys, mask));
            if (s.getDetails() == null) s.setDetails(new SordDetails());
            EditInfo ei = new EditInfo();
            ei.setSord(s);
            ei.setMaskNames(repo.maskNames());
            return ei;
        }
    }

    /** Creates the folders of the Sords one below the other, reusing folders of the same name; returns their ids. */
    @Override
    public int[] checkinSordPath(String parentId, Sord[] sords, SordZ sordZ) throws RemoteException {
        synchronized (repo) {
            int[] ret = new int[sords.length];
            LocalRepository.Entry cur = repo.resolve(parentId);
            for (int i = 0; i < sords.length; i++) {
                LocalRepository.Entry next = repo.childNamed(cur, sords[i].getName());
                if (next == null) {
                    Sord s = repo.copy(sords[i], Sord.class);
                    s.setId(-1);
                    s.setParentId(cur.sord.getId());
                    if (s.getType() == 0) s.setType(1);
                    next = insert(s);
                    repo.save(next);
                }
                ret[i] = next.sord.getId();
                cur = next;
            }
            return ret;
        }
    }

    /**
     * Moves (oldParentId given) or references (oldParentId null or empty) an object below newParentId.
     * Moving from a reference parent only moves that reference.
     */
    @Override
    public boolean refSord(String oldParentId, String newParentId, String objId, int manSortIdx) throws RemoteException {
        synchronized (repo) {
            LocalRepository.Entry e = repo.resolve(objId);
            LocalRepository.Entry to = repo.resolve(newParentId);
            LocalRepository.checkLock(e, user.getName());
            if (isDocument(to.sord)) throw new RemoteException("[ELOIX:2000] Target " + to.sord.getId() + " is a document");
            for (LocalRepository.Entry up = to; up != null; up = repo.entries.get(up.sord.getParentId())) {
                if (up == e) throw new RemoteException("[ELOIX:2000] Cannot place an object below itself");
                if (up.sord.getId() == LocalRepository.ROOT_ID) break;
            }
            Integer id = e.sord.getId();
            if (oldParentId != null && !oldParentId.isEmpty()) {
                LocalRepository.Entry from = repo.resolve(oldParentId);
                from.children.remove(id);
                repo.save(from);
                if (e.sord.getParentId() == from.sord.getId()) e.sord.setParentId(to.sord.getId());
                else e.refParents.remove(Integer.valueOf(from.sord.getId()));
            } else if (e.sord.getParentId() != to.sord.getId() && !e.refParents.contains(to.sord.getId())) {
                e.refParents.add(to.sord.getId());
            }
            if (!to.children.contains(id)) to.children.add(id);
            e.refParents.remove(Integer.valueOf(e.sord.getParentId()));
            e.sord.setTStamp(TimeStamp.now().toString());
            repo.save(to);
            repo.save(e);
            return true;
        }
    }

    /** Links the object with each of the others (a link is seen from both sides). */
    @Override
    public void linkSords(String fromId, String[] toIds, LinkSordZ linkSordZ) throws RemoteException {
        synchronized (repo) {
            LocalRepository.Entry from = repo.resolve(fromId);
            for (String toId : (toIds == null) ? new String[0] : toIds) {
                LocalRepository.Entry to = repo.resolve(toId);
                if (to == from) continue;
                if (!from.links.contains(to.sord.getId())) from.links.add(to.sord.getId());
                if (!to.links.contains(from.sord.getId())) to.links.add(from.sord.getId());
                repo.save(to);
            }
            repo.save(from);
        }
    }

    /**
     * Deletes the object below parentId: removes that reference only, else marks the object and its subtree deleted,
     * or with deleteFinally removes them with their files.
     */
    @Override
    public boolean deleteSord(String parentId, String objId, LockZ unlockZ, DeleteOptions deleteOptions) throws RemoteException {
        synchronized (repo) {
            LocalRepository.Entry e = repo.resolve(objId);
            LocalRepository.checkLock(e, user.getName());
            LocalRepository.Entry parent = (parentId == null || parentId.isEmpty()) ? null : repo.find(parentId);
            if (parent != null && e.refParents.contains(parent.sord.getId())) {
                e.refParents.remove(Integer.valueOf(parent.sord.getId()));
                parent.children.remove(Integer.valueOf(e.sord.getId()));
                repo.save(parent);
                repo.save(e);
                return true;
            }
            if (e.sord.getId() == LocalRepository.ROOT_ID) throw new RemoteException("[ELOIX:2000] The root cannot be deleted");
            delete(e, deleteOptions != null && deleteOptions.isDeleteFinally());
            return true;
        }
    }

    private void delete(LocalRepository.Entry e, boolean deleteFinally) throws RemoteException {
        for (int childId : new ArrayList<>(e.children)) {
            LocalRepository.Entry c = repo.entries.get(childId);
            if (c != null && c.sord.getParentId() == e.sord.getId()) delete(c, deleteFinally);
        }
        if (!deleteFinally) {
            e.sord.setDeleted(true);
            e.sord.setTStamp(TimeStamp.now().toString());
            repo.save(e);
            return;
        }
        for (int linkId : e.links) {
            LocalRepository.Entry l = repo.entries.get(linkId);
            if (l != null && l.links.remove(Integer.valueOf(e.sord.getId()))) repo.save(l);
        }
        List<Integer> parents = new ArrayList<>(e.refParents);
        parents.add(e.sord.getParentId());
        for (int pid : parents) {
            LocalRepository.Entry p = repo.entries.get(pid);
            if (p != null && p.children.remove(Integer.valueOf(e.sord.getId()))) repo.save(p);
        }
        repo.remove(e);
    }

    // ---------------------------------------------------------------- documents

    /** Gives each new version an upload URL (for IXConnection.upload). */
    @Override
    public Document checkinDocBegin(Document document) throws RemoteException {
        synchronized (repo) {
            Document ret = repo.copy(document, Document.class);
            for (DocVersion[] list : new DocVersion[][] { ret.getDocs(), ret.getAtts(), ret.getSigs(), ret.getPreviews() }) {
                if (list != null) for (DocVersion dv : list) if (dv.getId() <= 0) dv.setUrl(repo.uploadUrl());
            }
            return ret;
        }
    }

    /**
     * Stores the uploaded versions as new work versions, and uploaded attachments, signatures and previews as the
     * object's newest ones; a Sord given is checked in first (created if new).
     */
    @Override
    public Document checkinDocEnd(Sord sord, SordZ sordZ, Document document, LockZ unlockZ) throws RemoteException {
        synchronized (repo) {
            int objId = (sord != null) ? checkinSord(sord, sordZ == null ? SordC.mbAll : sordZ, LockC.NO)
                    : repo.resolve(document.getObjId()).sord.getId();
            LocalRepository.Entry e = repo.get(objId);
            LocalRepository.checkLock(e, user.getName());
            List<DocVersion> stored = new ArrayList<>();
            if (document.getDocs() != null) {
                for (DocVersion dv : document.getDocs()) {
                    if (dv.getUploadResult() != null && !dv.getUploadResult().isEmpty()) stored.add(repo.versionOut(repo.addVersion(e, dv, user.getName())));
                }
            }
            Document ret = new Document();
            ret.setAtts(storeFiles(e, document.getAtts(), e.atts));
            ret.setSigs(storeFiles(e, document.getSigs(), e.sigs));
            ret.setPreviews(storeFiles(e, document.getPreviews(), e.previews));
            e.sord.setTStamp(TimeStamp.now().toString());
            if (LocalRepository.isYes(unlockZ)) e.lockUser = null;
            repo.save(e);
            repo.saveState();
            ret.setObjId(Integer.toString(objId));
            ret.setDocs(stored.toArray(new DocVersion[0]));
            return ret;
        }
    }

    private DocVersion[] storeFiles(LocalRepository.Entry e, DocVersion[] in, List<DocVersion> target) throws RemoteException {
        List<DocVersion> stored = new ArrayList<>();
        for (DocVersion dv : (in == null) ? new DocVersion[0] : in) {
            if (dv.getUploadResult() != null && !dv.getUploadResult().isEmpty()) stored.add(repo.versionOut(repo.addFile(e, dv, user.getName(), target)));
        }
        return stored.toArray(new DocVersion[0]);
    }

    /** The work files of a list (attachment, signature or preview). */
    private DocVersion[] workFiles(List<DocVersion> list) throws RemoteException {
        List<DocVersion> ret = new ArrayList<>();
        for (DocVersion dv : list) if (dv.isWorkVersion()) ret.add(repo.versionOut(dv));
        return ret.toArray(new DocVersion[0]);
    }

    // ---------------------------------------------------------------- masks, aspects

    @Override
    public DocMask checkoutDocMask(String maskId, DocMaskZ docMaskZ, LockZ lockZ) throws RemoteException {
        // lockZ is ignored, so the mask is never locked here; the real Indexserver locks a mask
        // checked out with a lock request, and a second client asking for the lock is refused
        // there but not here.
        synchronized (repo) {
            DocMask m = repo.copy(repo.mask(maskId), DocMask.class);
            if (m.getLines() == null) m.setLines(new DocMaskLine[0]);
            if (m.getAspectAssocs() == null) m.setAspectAssocs(new HashMap<>());
            if (m.getDetails() == null) m.setDetails(new DocMaskDetails());
            if (m.getIndex() == null) m.setIndex("");
            return m;
        }
    }

    /** An aspect by id or name. */
    @Override
    public Aspect checkoutAspect(String aspectId, AspectZ aspectZ, LockZ lockZ) throws RemoteException {
        // lockZ is ignored in this stub, while the real Indexserver takes a lock on the aspect
        // when asked to. An id or name that matches no aspect of config.json throws, as the real
        // server does for an unknown aspect.
        synchronized (repo) {
            for (Aspect a : repo.config.aspects) {
                if (Integer.toString(a.getId()).equals(aspectId) || (a.getName() != null && a.getName().equalsIgnoreCase(aspectId))) {
                    Aspect ret = repo.copy(a, Aspect.class);
                    if (ret.getLines() == null) ret.setLines(new HashMap<>());
                    return ret;
                }
            }
            throw new RemoteException("[ELOIX:2000] Aspect not found: " + aspectId);
        }
    }

    /**
     * The keys of a Sord for a mask: one per mask line (matched by name, a nameless key by id), followed by the
     * file name (51) and main scale (53) keys when given; other keys are dropped.
     */
    private ObjKey[] keysFor(ObjKey[] in, DocMask mask) {
        List<ObjKey> ret = new ArrayList<>();
        List<ObjKey> given = (in == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(in));
        given.removeIf(k -> k == null);
        for (DocMaskLine line : (mask.getLines() == null) ? new DocMaskLine[0] : mask.getLines()) {
            ObjKey match = null;
            for (ObjKey k : given) {
                boolean named = k.getName() != null && !k.getName().isEmpty();
                if (named ? k.getName().equalsIgnoreCase(line.getKey()) : k.getId() == line.getId()) { match = k; break; }
            }
            given.remove(match);
            ObjKey k = new ObjKey();
            k.setId(line.getId());
            k.setName(line.getKey());
            k.setData((match == null || match.getData() == null) ? new String[0] : match.getData());
            ret.add(k);
        }
        for (ObjKey k : given) {
            if (k.getId() == KEY_FNAME || "ELO_FNAME".equalsIgnoreCase(k.getName())) {
                k.setId(KEY_FNAME);
                k.setName("ELO_FNAME");
            } else if (k.getId() == KEY_MAINSCALE || "MAINSCALE".equalsIgnoreCase(k.getName()) || "ELO_MAINSCALE".equalsIgnoreCase(k.getName())) {
                k.setId(KEY_MAINSCALE);
                k.setName("MAINSCALE");
            } else {
                if (logger.isDebugEnabled()) logger.debug("Key " + k.getName() + " (" + k.getId() + ") is not in mask " + mask.getName() + ", dropped");
                continue;
            }
            if (k.getData() == null) k.setData(new String[0]);
            ret.add(k);
        }
        return ret.toArray(new ObjKey[0]);
    }

    // ---------------------------------------------------------------- search

    @Override
    public FindResult findFirstSords(FindInfo findInfo, int max, SordZ sordZ) throws RemoteException {
        synchronized (repo) {
            return page(newSearch(false, new LocalSearch(repo).find(findInfo == null ? new FindInfo() : findInfo)), 0, max);
        }
    }

    @Override
    public FindResult findNextSords(String searchId, int idx, int max, SordZ sordZ) throws RemoteException {
        synchronized (repo) {
            return page(searchId, idx, max);
        }
    }

    @Override
    public FindResult findFirstWorkflows(FindWorkflowInfo findInfo, int max, WFDiagramZ diagramZ) throws RemoteException {
        synchronized (repo) {
            List<Integer> ids = new ArrayList<>();
            Pattern name = LocalSearch.pattern(findInfo.getName());
            for (WFDiagram wf : repo.state.workflows) {
                boolean templ = findInfo.getTemplateId() == null || findInfo.getTemplateId().isEmpty()
                        || findInfo.getTemplateId().equalsIgnoreCase(wf.getTemplateId()) || findInfo.getTemplateId().equalsIgnoreCase(templateName(wf));
                if (templ && LocalSearch.like(wf.getName(), name)) ids.add(wf.getId());
            }
            return page(newSearch(true, ids), 0, max);
        }
    }

    @Override
    public FindResult findNextWorkflows(String searchId, int idx, int max) throws RemoteException {
        synchronized (repo) {
            return page(searchId, idx, max);
        }
    }

    @Override
    public void findClose(String searchId) throws RemoteException {
        if (searchId == null) return;
        synchronized (repo) {
            repo.searches.remove(searchId);
            openSearches.remove(searchId);
        }
    }

    void closeSearches() {
        synchronized (repo) {
            for (String id : openSearches) repo.searches.remove(id);
            openSearches.clear();
        }
    }

    private String newSearch(boolean workflows, List<Integer> ids) {
        String id = UUID.randomUUID().toString();
        repo.searches.put(id, new LocalRepository.Search(workflows, ids));
        openSearches.add(id);
        return id;
    }

    /** Up to max hits from position idx; moreResults only when hits follow the page. */
    private FindResult page(String searchId, int idx, int max) throws RemoteException {
        LocalRepository.Search search = repo.searches.get(searchId);
        if (search == null) throw new RemoteException("[ELOIX:2000] Search not found: " + searchId);
        List<Sord> sords = new ArrayList<>();
        List<WFDiagram> flows = new ArrayList<>();
        int pos = Math.max(idx, 0);
        int limit = (max <= 0) ? Integer.MAX_VALUE : max;
        for (; pos < search.ids.size() && sords.size() + flows.size() < limit; pos++) {
            int id = search.ids.get(pos);
            if (search.workflows) {
                for (WFDiagram wf : repo.state.workflows) if (wf.getId() == id) flows.add(repo.copy(wf, WFDiagram.class));
            } else if (repo.entries.containsKey(id)) {
                sords.add(sordOut(repo.entries.get(id)));
            }
        }
        FindResult fr = new FindResult();
        fr.setSearchId(searchId);
        fr.setSords(sords.toArray(new Sord[0]));
        fr.setWorkflows(flows.toArray(new WFDiagram[0]));
        fr.setMoreResults(pos < search.ids.size());
        return fr;
    }

    // ---------------------------------------------------------------- maps

    /** The map of an object (id or GUID) in a domain; empty when nothing is stored yet. */
    @Override
    public MapData checkoutMap(String domainName, String objId, String[] keyNames, LockZ lockZ) throws RemoteException {
        synchronized (repo) {
            LocalRepository.Entry e = repo.resolve(objId);
            if (LocalRepository.isYes(lockZ)) {
                LocalRepository.checkMapLock(e, user.getName());
                e.mapLockUser = user.getName();
                repo.save(e);
            }
            List<KeyValue> items = new ArrayList<>();
            Map<String, MapValue> values = new HashMap<>();
            Set<String> wanted = (keyNames == null) ? null : new HashSet<>(Arrays.asList(keyNames));
            for (KeyValue kv : e.maps.getOrDefault(domainName, List.of())) {
                if (wanted != null && !wanted.contains(kv.getKey())) continue;
                items.add(repo.copy(kv, KeyValue.class));
                MapValue mv = new MapValue();
                mv.setKey(kv.getKey());
                mv.setValue(kv.getValue());
                values.put(kv.getKey(), mv);
            }
            MapData md = new MapData();
            md.setDomainName(domainName);
            md.setId(Integer.toString(e.sord.getId()));
            md.setGuid(e.sord.getGuid());
            md.setItems(items.toArray(new KeyValue[0]));
            md.setMapItems(values);
            return md;
        }
    }

    /** Writes the given entries into the map (others stay); a null value removes the key. */
    @Override
    public void checkinMap(String domainName, String objId, int objIdInt, KeyValue[] items, LockZ unlockZ) throws RemoteException {
        synchronized (repo) {
            LocalRepository.Entry e = (objId == null || objId.isEmpty()) ? repo.get(objIdInt) : repo.resolve(objId);
            LocalRepository.checkMapLock(e, user.getName());
            List<KeyValue> map = e.maps.computeIfAbsent(domainName, d -> new ArrayList<>());
            for (KeyValue kv : (items == null) ? new KeyValue[0] : items) {
                map.removeIf(old -> old.getKey().equals(kv.getKey()));
                if (kv.getValue() != null) map.add(repo.copy(kv, KeyValue.class));
            }
            if (LocalRepository.isYes(unlockZ)) e.mapLockUser = null;
            repo.save(e);
        }
    }

    // ---------------------------------------------------------------- keywords

    @Override
    public Keyword[] checkoutKeywords(String[] ids, KeywordZ keywordZ, int max, LockZ lockZ) throws RemoteException {
        // keywordZ, max and lockZ are all ignored: each listed keyword comes back as a full copy
        // with every child level, and nothing is locked. The real Indexserver applies the lock
        // request to the keyword list.
        synchronized (repo) {
            List<Keyword> ret = new ArrayList<>();
            for (String id : ids) {
                Keyword kw = findKeyword(repo.state.keywords, id);
                if (kw == null) throw new RemoteException("[ELOIX:2000] Keyword not found: " + id);
                ret.add(repo.copy(kw, Keyword.class));
            }
            return ret.toArray(new Keyword[0]);
        }
    }

    /** Adds or updates the keywords (by id) with their children; new top nodes become keyword lists. */
    @Override
    public void checkinKeywords(Keyword[] keywords, LockZ unlockZ) throws RemoteException {
        // unlockZ is ignored, and so is any lock: anyone can write keywords here at any time. The
        // real Indexserver takes unlockZ to release a keyword list that was checked out with a
        // lock.
        synchronized (repo) {
            for (Keyword kw : keywords) mergeKeyword(null, repo.copy(kw, Keyword.class));
            repo.saveState();
        }
    }

    private void mergeKeyword(Keyword parent, Keyword kw) {
        Keyword old = findKeyword(repo.state.keywords, kw.getId());
        if (old == null) {
            if (parent == null) {
                repo.state.keywords.add(kw);
            } else {
                List<Keyword> children = new ArrayList<>(parent.getChildren() == null ? List.of() : Arrays.asList(parent.getChildren()));
                children.add(kw);
                parent.setChildren(children.toArray(new Keyword[0]));
            }
            return;
        }
        old.setText(kw.getText());
        if (kw.getChildren() != null) for (Keyword child : kw.getChildren()) mergeKeyword(old, child);
    }

    /** Removes the keywords with their children. */
    @Override
    public void deleteKeywords(String[] ids, LockZ unlockZ) throws RemoteException {
        synchronized (repo) {
            Set<String> del = new HashSet<>(Arrays.asList(ids));
            repo.state.keywords = pruneKeywords(repo.state.keywords, del);
            repo.saveState();
        }
    }

    private List<Keyword> pruneKeywords(List<Keyword> list, Set<String> del) {
        List<Keyword> ret = new ArrayList<>();
        for (Keyword kw : list) {
            if (del.contains(kw.getId())) continue;
            if (kw.getChildren() != null) kw.setChildren(pruneKeywords(Arrays.asList(kw.getChildren()), del).toArray(new Keyword[0]));
            ret.add(kw);
        }
        return ret;
    }

    private static Keyword findKeyword(List<Keyword> list, String id) {
        for (Keyword kw : list) {
            if (kw.getId() != null && kw.getId().equals(id)) return kw;
            Keyword sub = (kw.getChildren() == null) ? null : findKeyword(Arrays.asList(kw.getChildren()), id);
            if (sub != null) return sub;
        }
        return null;
    }

    /**
     * Rows of the table configured in config.json (dynamicKeywords) for the focused mask line, keeping the rows
     * whose column of that key starts with the Sord's current value of the key (all rows when it is empty).
     */
    @Override
    public KeywordsDynamicResult checkoutKeywordsDynamic(KeywordsDynamicInfo info) throws RemoteException {
        synchronized (repo) {
            DocMaskLine line = info.getMaskLineFocus();
            KeywordsDynamicResult table = (line == null) ? null : repo.config.dynamicKeywords.get(line.getKey());
            if (table == null || table.getKeyNames() == null || table.getTable() == null) {
                throw new RemoteException("No dynamic keywords configured for " + (line == null ? "null" : line.getKey()));
            }
            String value = "";
            if (info.getSord() != null && info.getSord().getObjKeys() != null) {
                for (ObjKey k : info.getSord().getObjKeys()) {
                    if (line.getKey().equalsIgnoreCase(k.getName()) && k.getData() != null && k.getData().length > 0 && k.getData()[0] != null) value = k.getData()[0];
                }
            }
            int col = table.getKeyNames().indexOf(line.getKey());
            List<List<String>> rows = new ArrayList<>();
            for (List<String> row : table.getTable()) {
                if (col < 0 || value.isEmpty() || row.get(col).toLowerCase(Locale.ROOT).startsWith(value.toLowerCase(Locale.ROOT))) rows.add(new ArrayList<>(row));
            }
            KeywordsDynamicResult ret = new KeywordsDynamicResult();
            ret.setKeyNames(new ArrayList<>(table.getKeyNames()));
            ret.setTable(rows);
            return ret;
        }
    }

    // ---------------------------------------------------------------- functions, workflows, users, counters

    /** Registered function of the maker's IX plug-in: build version of the plug-in (no parameter). */
    public static final String RF_PLUGIN_BUILD_VERSION = "RF_fenvatia_GetPluginBuildVersion";
    /** Registered function of the maker's IX plug-in: stores a file in its file cache; param is a Map with "name" (String) and "data" (byte[]). */
    public static final String RF_UPDATE_FILE_CACHE_ENTRY = "RF_fenvatia_UpdateFileCacheEntry";

    /**
     * Registered functions are server plug-ins. The stand-in offers only those of the maker's plug-in, and only
     * when config.json names its build version (pluginBuildVersion); the file cache is the folder filecache.
     */
    @Override
    public Any executeRegisteredFunction(String functionName, Any param) throws RemoteException {
        synchronized (repo) {
            checkPlugin(functionName);
            if (RF_UPDATE_FILE_CACHE_ENTRY.equals(functionName) && param != null && param.getObjectValue() instanceof Map) {
                Map<?, ?> p = (Map<?, ?>) param.getObjectValue();
                if (p.get("name") instanceof String && p.get("data") instanceof byte[]) {
                    repo.writeCacheFile((String) p.get("name"), (byte[]) p.get("data"));
                    return AnyToObject.fromObject(Boolean.TRUE);
                }
                throw new RemoteException("[ELOIX:2000] " + functionName + ": parameter needs name and data");
            }
            if (RF_PLUGIN_BUILD_VERSION.equals(functionName)) return AnyToObject.fromObject(repo.config.pluginBuildVersion);
            throw new RemoteException("[ELOIX:2000] Registered function not available in the ELO stand-in: " + functionName);
        }
    }

    @Override
    public String executeRegisteredFunctionString(String functionName, String param) throws RemoteException {
        synchronized (repo) {
            checkPlugin(functionName);
            if (RF_PLUGIN_BUILD_VERSION.equals(functionName)) return repo.config.pluginBuildVersion;
            throw new RemoteException("[ELOIX:2000] Registered function not available in the ELO stand-in: " + functionName);
        }
    }

    private void checkPlugin(String functionName) throws RemoteException {
        if (repo.config.pluginBuildVersion == null || repo.config.pluginBuildVersion.isEmpty()) {
            throw new RemoteException("[ELOIX:2000] Registered function not available in the ELO stand-in: " + functionName);
        }
    }

    /** Starts a workflow from a template of config.json (by id or name) on an object; returns the workflow id. */
    @Override
    public int startWorkFlow(String templateId, String flowName, String objId) throws RemoteException {
        synchronized (repo) {
            LocalRepository.Entry e = repo.resolve(objId);
            for (WFDiagram t : repo.config.workflowTemplates) {
                if (Integer.toString(t.getId()).equals(templateId) || (t.getName() != null && t.getName().equalsIgnoreCase(templateId))) {
                    WFDiagram wf = repo.copy(t, WFDiagram.class);
                    wf.setId(repo.state.nextFlowId++);
                    wf.setGuid(GUID.create());
                    wf.setName(flowName);
                    wf.setObjId(Integer.toString(e.sord.getId()));
                    wf.setTemplateId(Integer.toString(t.getId()));
                    if (wf.getNodes() == null) wf.setNodes(new WFNode[0]);
                    repo.state.workflows.add(wf);
                    repo.saveState();
                    return wf.getId();
                }
            }
            throw new RemoteException("[ELOIX:2000] Workflow template not found: " + templateId);
        }
    }

    /** A running workflow by id or GUID. */
    @Override
    public WFDiagram checkoutWorkFlow(String flowId, WFTypeZ typeZ, WFDiagramZ diagramZ, LockZ lockZ) throws RemoteException {
        // typeZ is ignored and only workflows started through startWorkFlow are searched, so a
        // template id or name is not found here. The real Indexserver uses the type to check out
        // templates and finished workflows as well.
        synchronized (repo) {
            return repo.copy(runningFlow(flowId), WFDiagram.class);
        }
    }

    /** Writes name, nodes and ACL of a running workflow back; returns its id. */
    @Override
    public int checkinWorkFlow(WFDiagram wf, WFDiagramZ diagramZ, LockZ unlockZ) throws RemoteException {
        synchronized (repo) {
            WFDiagram old = runningFlow(wf.getGuid() != null && wf.getId() <= 0 ? wf.getGuid() : Integer.toString(wf.getId()));
            WFDiagram in = repo.copy(wf, WFDiagram.class);
            old.setName(in.getName());
            if (in.getNodes() != null) old.setNodes(in.getNodes());
            old.setAclItems(in.getAclItems());
            repo.saveState();
            return old.getId();
        }
    }

    private WFDiagram runningFlow(String flowId) throws RemoteException {
        for (WFDiagram wf : repo.state.workflows) {
            if (Integer.toString(wf.getId()).equals(flowId) || (wf.getGuid() != null && wf.getGuid().equalsIgnoreCase(flowId))) return wf;
        }
        throw new RemoteException("[ELOIX:2000] Workflow not found: " + flowId);
    }

    private String templateName(WFDiagram wf) {
        for (WFDiagram t : repo.config.workflowTemplates) if (Integer.toString(t.getId()).equals(wf.getTemplateId())) return t.getName();
        return null;
    }

    @Override
    public ServerInfo getServerInfo() throws RemoteException {
        synchronized (repo) {
            // Only the licence is filled in, from config.json; every other member of the returned
            // ServerInfo is left at its default. A real Indexserver also reports its own server
            // data here, such as its version.
            License lic = new License();
            lic.setNbOfServerLicenses(repo.config.nbOfServerLicenses);
            lic.setLicenseeName(repo.config.licenseeName);
            ServerInfo info = new ServerInfo();
            info.setLicense(lic);
            return info;
        }
    }

    /** Users of config.json by id or name; null = all. userProps[0] is the NT name. */
    @Override
    public UserInfo[] checkoutUsers(String[] ids, CheckoutUsersZ checkoutUsersZ, LockZ lockZ) throws RemoteException {
        // lockZ is ignored, so users are never locked. The users come from config.json and not
        // from a user store, and each GUID is built from the user id instead of being read from
        // the server.
        synchronized (repo) {
            List<UserInfo> ret = new ArrayList<>();
            for (RepositoryConfig.User u : repo.config.users) {
                boolean wanted = (ids == null);
                for (String id : (ids == null) ? new String[0] : ids) wanted |= id.equals(Integer.toString(u.id)) || id.equalsIgnoreCase(u.name);
                if (!wanted) continue;
                UserInfo ui = new UserInfo();
                ui.setId(u.id);
                ui.setGuid(String.format("(00000000-0000-0000-0000-%012d)", u.id));
                ui.setName(u.name);
                ui.setGroupList(u.groups == null ? new int[0] : u.groups.clone());
                ui.setUserProps(new String[] { u.ntName == null ? "" : u.ntName, "", "", "", "", "", "", "" });
                ret.add(ui);
            }
            if (ids != null && ret.size() < ids.length) throw new RemoteException("[ELOIX:2000] User not found: " + String.join(",", ids));
            return ret.toArray(new UserInfo[0]);
        }
    }

    /** Counters of repository.json by name; null = all. increment adds 1 to each after reading. */
    @Override
    public CounterInfo[] checkoutCounters(String[] names, boolean increment, LockZ lockZ) throws RemoteException {
        // lockZ is ignored; counters are read and, with increment, raised by 1 inside the
        // repository lock, then written to repository.json.
        synchronized (repo) {
            List<CounterInfo> ret = new ArrayList<>();
            for (String name : (names == null) ? repo.state.counters.keySet().toArray(new String[0]) : names) {
                Integer value = repo.state.counters.get(name);
                if (value == null) throw new RemoteException("[ELOIX:2000] Counter not found: " + name);
                CounterInfo ci = new CounterInfo();
                ci.setName(name);
                ci.setValue(value);
                ret.add(ci);
                if (increment) repo.state.counters.put(name, value + 1);
            }
            if (increment) repo.saveState();
            return ret.toArray(new CounterInfo[0]);
        }
    }

    // ---------------------------------------------------------------- helpers

    private void lock(LocalRepository.Entry e, LockZ lockZ) throws RemoteException {
        if (!LocalRepository.isYes(lockZ)) return;
        LocalRepository.checkLock(e, user.getName());
        e.lockUser = user.getName();
        repo.save(e);
    }

    private void unlock(LocalRepository.Entry e) throws RemoteException {
        if (e.lockUser != null && e.lockUser.equalsIgnoreCase(user.getName())) {
            e.lockUser = null;
            repo.save(e);
        }
    }

    static boolean isDocument(Sord s) {
        return s.getType() >= DOCUMENT_TYPE && s.getType() != LocalRepository.ROOT_TYPE;
    }

    /** Copy of a stored Sord with its work version (URL set) and paths. */
    private Sord sordOut(LocalRepository.Entry e) throws RemoteException {
        Sord s = repo.copy(e.sord, Sord.class);
        for (DocVersion dv : e.versions) if (dv.isWorkVersion()) s.setDocVersion(repo.versionOut(dv));
        List<ArcPath> paths = new ArrayList<>();
        Set<Integer> parents = new LinkedHashSet<>();
        if (s.getId() != LocalRepository.ROOT_ID) parents.add(s.getParentId());
        parents.addAll(e.refParents);
        for (int pid : parents) {
            ArcPath p = new ArcPath();
            p.setPathAsString(repo.pathOf(pid));
            paths.add(p);
        }
        s.setRefPaths(paths.toArray(new ArcPath[0]));
        List<String> links = new ArrayList<>();
        for (int id : e.links) links.add(Integer.toString(id));
        s.setLinks(links.toArray(new String[0]));
        if (s.getObjKeys() == null) s.setObjKeys(new ObjKey[0]);
        if (s.getAspects() == null) s.setAspects(new HashMap<>());
        if (s.getDetails() == null) s.setDetails(new SordDetails());
        return s;
    }
}
