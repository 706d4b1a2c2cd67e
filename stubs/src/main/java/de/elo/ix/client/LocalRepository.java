/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import byps.RemoteException;
import de.elo.utils.GUID;
import de.elo.utils.ISODate;
import de.elo.utils.TimeStamp;

/**
 * The repository of the stand-in, kept in a folder and shared by every connection to that folder (one instance per
 * canonical path). Every change is written through at once:
 * <pre>
 * config.json          settings a person edits (see RepositoryConfig)
 * repository.json      id counters, counters, keyword lists, running workflows
 * objects/&lt;objId&gt;.json one object: its Sord, children, reference parents, document versions, attachments,
 *                      signatures, previews, map data, locks
 * files/&lt;docId&gt;.&lt;ext&gt;  the file of a document version (or attachment, signature, preview)
 * filecache/&lt;name&gt;     the file cache of the maker's IX plug-in (see LocalIXService.executeRegisteredFunction)
 * upload/&lt;token&gt;       uploads between checkinDocBegin and checkinDocEnd
 * </pre>
 * Document URLs are served by a loopback HTTP server (127.0.0.1, ephemeral port) started on first use.
 * Callers synchronize on the instance.
 */
public class LocalRepository {

    private static final Logger logger = LoggerFactory.getLogger(LocalRepository.class);
    private static final Map<String, LocalRepository> registry = new HashMap<>();

    /** Object id of the root folder. */
    static final int ROOT_ID = 1;
    /** Sord type of the root folder; folder types are 1..253, document types 254 and above. */
    static final int ROOT_TYPE = 9999;

    /** One stored object. */
    static class Entry {
        Sord sord;
        List<Integer> children = new ArrayList<>();
        List<Integer> refParents = new ArrayList<>();
        /** Linked objects; a link is kept on both sides. */
        List<Integer> links = new ArrayList<>();
        List<DocVersion> versions = new ArrayList<>();
        List<DocVersion> atts = new ArrayList<>();
        List<DocVersion> sigs = new ArrayList<>();
        List<DocVersion> previews = new ArrayList<>();
        Map<String, List<KeyValue>> maps = new TreeMap<>();
        String lockUser;
        String mapLockUser;
    }

    /** Counters and lists of repository.json. */
    static class State {
        int nextObjId = ROOT_ID + 1;
        int nextDocId = 1;
        int nextFlowId = 1;
        Map<String, Integer> counters = new TreeMap<>();
        List<Keyword> keywords = new ArrayList<>();
        List<WFDiagram> workflows = new ArrayList<>();
        /** Login tickets handed out (ticket -> user name); they stay valid until the folder is deleted. */
        Map<String, String> tickets = new TreeMap<>();
    }

    /** Snapshot of a search: object ids or workflow ids. */
    static class Search {
        final boolean workflows;
        final List<Integer> ids;
        Search(boolean workflows, List<Integer> ids) { this.workflows = workflows; this.ids = ids; }
    }

    private final File folder;
    private final File configFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Gson plain = new Gson();
    private long configStamp = -1;
    RepositoryConfig config;
    State state;
    final Map<Integer, Entry> entries = new TreeMap<>();
    private final Map<String, Integer> guids = new HashMap<>();
    private final Map<Integer, Integer> docOwners = new HashMap<>();
    final Map<String, Search> searches = new HashMap<>();
    private HttpServer server;

    private LocalRepository(File folder) throws IOException {
        this.folder = folder;
        this.configFile = new File(folder, "config.json");
        Files.createDirectories(new File(folder, "objects").toPath());
        Files.createDirectories(new File(folder, "files").toPath());
        Files.createDirectories(new File(folder, "upload").toPath());
        File stateFile = new File(folder, "repository.json");
        state = stateFile.isFile() ? read(stateFile, State.class) : new State();
        File[] objs = new File(folder, "objects").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : objs) {
            index(read(f, Entry.class));
        }
        if (!entries.containsKey(ROOT_ID)) {
            Entry root = new Entry();
            root.sord = new Sord();
            root.sord.setId(ROOT_ID);
            root.sord.setGuid(GUID.create());
            root.sord.setName(folder.getName());
            root.sord.setType(ROOT_TYPE);
            root.sord.setIDateIso(now());
            root.sord.setTStamp(TimeStamp.now().toString());
            index(root);
            save(root);
            saveState();
        }
    }

    /** The repository kept in the given folder (created on first use). */
    static LocalRepository open(File folder) throws RemoteException {
        try {
            File canonical = folder.getCanonicalFile();
            LocalRepository repo;
            synchronized (registry) {
                repo = registry.get(canonical.getPath());
                if (repo == null) {
                    repo = new LocalRepository(canonical);
                    registry.put(canonical.getPath(), repo);
                    if (logger.isInfoEnabled()) logger.info("ELO stand-in repository opened in " + canonical);
                }
            }
            synchronized (repo) {
                repo.loadConfig();
            }
            return repo;
        } catch (IOException | JsonSyntaxException e) {
            throw new RemoteException("Cannot open repository folder " + folder + ": " + e.getMessage(), e);
        }
    }

    /** Reads config.json again when it changed; writes the defaults when it is missing. */
    private void loadConfig() throws IOException {
        if (!configFile.isFile()) {
            write(configFile, RepositoryConfig.defaults());
        }
        if (configFile.lastModified() != configStamp) {
            config = read(configFile, RepositoryConfig.class);
            if (config.masks == null) config.masks = new DocMask[0];
            if (config.users == null) config.users = new RepositoryConfig.User[0];
            configStamp = configFile.lastModified();
        }
    }

    void index(Entry e) {
        entries.put(e.sord.getId(), e);
        guids.put(e.sord.getGuid().toUpperCase(Locale.ROOT), e.sord.getId());
        for (DocVersion dv : allFiles(e)) docOwners.put(dv.getId(), e.sord.getId());
    }

    /** Document versions, attachments, signatures and previews of an object. */
    static List<DocVersion> allFiles(Entry e) {
        List<DocVersion> ret = new ArrayList<>(e.versions);
        if (e.atts != null) ret.addAll(e.atts);
        if (e.sigs != null) ret.addAll(e.sigs);
        if (e.previews != null) ret.addAll(e.previews);
        return ret;
    }

    // ---------------------------------------------------------------- lookups

    /** The object named by an object id ("0" = root), a GUID or "ARCPATH:" + delimiter + path; null if unknown. */
    Entry find(String id) {
        if (id == null || id.trim().isEmpty()) return null;
        id = id.trim();
        if (id.regionMatches(true, 0, "ARCPATH:", 0, 8)) return findPath(id.substring(8));
        if (id.matches("-?\\d+")) {
            int n = Integer.parseInt(id);
            return entries.get(n == 0 ? ROOT_ID : n);
        }
        String guid = id.startsWith("(") ? id : "(" + id + ")";
        Integer objId = guids.get(guid.toUpperCase(Locale.ROOT));
        return (objId == null) ? null : entries.get(objId);
    }

    /** As find, but an unknown object is an error. */
    Entry resolve(String id) throws RemoteException {
        Entry e = find(id);
        if (e == null) throw new RemoteException("[ELOIX:2000] Object not found: " + id);
        return e;
    }

    Entry get(int objId) throws RemoteException {
        return resolve(Integer.toString(objId));
    }

    /** Path below the root; its first character is the delimiter, names compare without case. */
    private Entry findPath(String path) {
        Entry cur = entries.get(ROOT_ID);
        if (path.length() < 2) return cur;
        for (String name : path.substring(1).split(java.util.regex.Pattern.quote(path.substring(0, 1)))) {
            if (name.isEmpty()) continue;
            Entry next = childNamed(cur, name);
            if (next == null) return null;
            cur = next;
        }
        return cur;
    }

    /** The first child of parent, not deleted, with the given name (without case); null if there is none. */
    Entry childNamed(Entry parent, String name) {
        for (int childId : parent.children) {
            Entry c = entries.get(childId);
            if (c != null && !c.sord.isDeleted() && c.sord.getName() != null && c.sord.getName().equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    /** Owner object of a document version given by id or GUID; null if unknown. */
    Entry findByDoc(String docId) {
        if (docId == null) return null;
        if (docId.matches("\\d+")) {
            Integer objId = docOwners.get(Integer.parseInt(docId));
            return (objId == null) ? null : entries.get(objId);
        }
        for (Entry e : entries.values()) {
            for (DocVersion dv : e.versions) if (docId.equalsIgnoreCase(dv.getGuid())) return e;
        }
        return null;
    }

    /** A mask by numeric id, GUID or name (without case); null or "" is mask 0. */
    DocMask mask(String maskId) throws RemoteException {
        String id = (maskId == null || maskId.trim().isEmpty()) ? "0" : maskId.trim();
        for (DocMask m : config.masks) {
            if (id.equals(Integer.toString(m.getId())) || id.equalsIgnoreCase(m.getGuid()) || id.equalsIgnoreCase(m.getName())) {
                return m;
            }
        }
        throw new RemoteException("[ELOIX:2000] Mask not found: " + maskId);
    }

    MaskName[] maskNames() {
        MaskName[] ret = new MaskName[config.masks.length];
        for (int i = 0; i < ret.length; i++) {
            DocMask m = config.masks[i];
            DocMaskDetails d = (m.getDetails() == null) ? new DocMaskDetails() : m.getDetails();
            ret[i] = new MaskName();
            ret[i].setId(m.getId());
            ret[i].setGuid(m.getGuid());
            ret[i].setName(m.getName());
            ret[i].setDocumentMask(d.isDocumentMask());
            ret[i].setFolderMask(d.isFolderMask());
            ret[i].setSearchMask(d.isSearchMask());
        }
        return ret;
    }

    /** Path of the folder that holds the object, "¶" before each name below the root. */
    String pathOf(int parentId) {
        StringBuilder sb = new StringBuilder();
        Entry cur = entries.get(parentId);
        while (cur != null && cur.sord.getId() != ROOT_ID) {
            sb.insert(0, "¶" + cur.sord.getName());
            cur = entries.get(cur.sord.getParentId());
        }
        return sb.length() == 0 ? "¶" : sb.toString();
    }

    // ---------------------------------------------------------------- ids, locks

    int nextObjId() { return state.nextObjId++; }

    boolean guidExists(String guid) { return guids.containsKey(guid.toUpperCase(Locale.ROOT)); }

    /** Fails when another user holds the lock. */
    static void checkLock(Entry e, String user) throws RemoteException {
        if (e.lockUser != null && !e.lockUser.equalsIgnoreCase(user)) {
            throw new RemoteException("[ELOIX:5023] Object " + e.sord.getId() + " is locked by " + e.lockUser);
        }
    }

    /** Fails when another user holds the lock of the object's map. */
    static void checkMapLock(Entry e, String user) throws RemoteException {
        if (e.mapLockUser != null && !e.mapLockUser.equalsIgnoreCase(user)) {
            throw new RemoteException("[ELOIX:5023] Map of " + e.sord.getId() + " is locked by " + e.mapLockUser);
        }
    }

    static boolean isYes(LockZ lockZ) {
        return lockZ != null && lockZ.getBset() == LockC.YES.getBset();
    }

    // ---------------------------------------------------------------- documents

    /** Stores an upload under its token and returns the token (the upload result). */
    String storeUpload(String url, InputStream in) throws RemoteException {
        String token = url.substring(url.lastIndexOf('/') + 1);
        if (!url.contains("/upload/") || !token.matches("[0-9a-fA-F-]+")) throw new RemoteException("Not an upload URL of this repository: " + url);
        try {
            Files.copy(in, new File(folder, "upload/" + token).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return token;
        } catch (IOException e) {
            throw new RemoteException("Upload failed: " + e.getMessage(), e);
        }
    }

    /** Makes an uploaded file the new work version of the object. */
    DocVersion addVersion(Entry e, DocVersion in, String user) throws RemoteException {
        DocVersion dv = addFile(e, in, user, e.versions);
        e.sord.setDoc(dv.getId());
        return dv;
    }

    /** Makes an uploaded file the newest (work) file of one of the object's file lists. */
    DocVersion addFile(Entry e, DocVersion in, String user, List<DocVersion> target) throws RemoteException {
        File staged = new File(folder, "upload/" + in.getUploadResult().replaceAll("[^0-9a-fA-F-]", ""));
        if (!staged.isFile()) throw new RemoteException("No upload for " + in.getUploadResult());
        DocVersion dv = new DocVersion();
        dv.setId(state.nextDocId++);
        dv.setGuid(GUID.create());
        String ext = (in.getExt() == null) ? "" : in.getExt().replaceAll("^\\.+", "").replaceAll("[^A-Za-z0-9]", "");
        dv.setExt(ext);
        dv.setComment(in.getComment());
        dv.setVersion((in.getVersion() == null || in.getVersion().isEmpty()) ? Integer.toString(target.size() + 1) : in.getVersion());
        dv.setCreateDateIso(now());
        dv.setUpdateDateIso(dv.getCreateDateIso());
        dv.setOwnerName(user);
        File file = docFile(dv);
        try {
            Files.move(staged.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            dv.setSize(file.length());
            dv.setMd5(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
        } catch (IOException | java.security.NoSuchAlgorithmException ex) {
            throw new RemoteException("Cannot store document version: " + ex.getMessage(), ex);
        }
        for (DocVersion old : target) old.setWorkVersion(false);
        dv.setWorkVersion(true);
        target.add(dv);
        docOwners.put(dv.getId(), e.sord.getId());
        return dv;
    }

    /** Writes a file of the plug-in file cache (filecache/&lt;name&gt;). */
    void writeCacheFile(String name, byte[] data) throws RemoteException {
        if (name == null || !name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) throw new RemoteException("Invalid file cache name: " + name);
        try {
            File dir = new File(folder, "filecache");
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, name).toPath(), data);
        } catch (IOException ex) {
            throw new RemoteException("Cannot write file cache entry " + name + ": " + ex.getMessage(), ex);
        }
    }

    File docFile(DocVersion dv) {
        String ext = (dv.getExt() == null || dv.getExt().isEmpty()) ? "" : "." + dv.getExt();
        return new File(folder, "files/" + dv.getId() + ext);
    }

    /** The file of a document version (or attachment, signature, preview) by its id; null if unknown. */
    synchronized File fileOfDoc(int docId) {
        Integer objId = docOwners.get(docId);
        Entry e = (objId == null) ? null : entries.get(objId);
        if (e != null) for (DocVersion dv : allFiles(e)) if (dv.getId() == docId) return docFile(dv);
        return null;
    }

    /** Copy of a version with its download URL. */
    DocVersion versionOut(DocVersion dv) throws RemoteException {
        DocVersion out = copy(dv, DocVersion.class);
        out.setUrl(baseUrl() + "/doc/" + dv.getId());
        return out;
    }

    String uploadUrl() throws RemoteException {
        return baseUrl() + "/upload/" + UUID.randomUUID();
    }

    /** Id of the document version named by a URL of this repository, -1 for other URLs. */
    int docIdOf(String url) {
        int pos = (url == null) ? -1 : url.lastIndexOf("/doc/");
        return (pos < 0 || !url.substring(pos + 5).matches("\\d+")) ? -1 : Integer.parseInt(url.substring(pos + 5));
    }

    /** Base URL of the loopback server, started on first use from a daemon thread (so its threads are daemons). */
    private synchronized String baseUrl() throws RemoteException {
        if (server == null) {
            Thread starter = new Thread(() -> {
                try {
                    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    s.createContext("/doc/", this::serve);
                    s.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "eloix-stub-http");
                        t.setDaemon(true);
                        return t;
                    }));
                    s.start();
                    server = s;
                } catch (IOException e) {
                    logger.error("Cannot start the document server of " + folder, e);
                }
            }, "eloix-stub-http-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (server == null) throw new RemoteException("Document server not available");
            if (logger.isInfoEnabled()) logger.info("ELO stand-in document server for " + folder + " on port " + server.getAddress().getPort());
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** GET /doc/&lt;docId&gt;: the file of that version. */
    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            File file = fileOfDoc(docIdOf(ex.getRequestURI().getPath()));
            if (file == null || !file.isFile() || !"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    // ---------------------------------------------------------------- persistence

    void save(Entry e) throws RemoteException {
        try {
            write(new File(folder, "objects/" + e.sord.getId() + ".json"), e);
        } catch (IOException ex) {
            throw new RemoteException("Cannot write object " + e.sord.getId() + ": " + ex.getMessage(), ex);
        }
    }

    void remove(Entry e) throws RemoteException {
        entries.remove(e.sord.getId());
        guids.remove(e.sord.getGuid().toUpperCase(Locale.ROOT));
        try {
            for (DocVersion dv : allFiles(e)) {
                docOwners.remove(dv.getId());
                Files.deleteIfExists(docFile(dv).toPath());
            }
            Files.deleteIfExists(new File(folder, "objects/" + e.sord.getId() + ".json").toPath());
        } catch (IOException ex) {
            throw new RemoteException("Cannot delete object " + e.sord.getId() + ": " + ex.getMessage(), ex);
        }
    }

    void saveState() throws RemoteException {
        try {
            write(new File(folder, "repository.json"), state);
        } catch (IOException ex) {
            throw new RemoteException("Cannot write repository.json: " + ex.getMessage(), ex);
        }
    }

    private void write(File file, Object value) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(value, w);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private <T> T read(File file, Class<T> cls) throws IOException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, cls);
        }
    }

    /** Deep copy, so callers never share objects with the store. */
    <T> T copy(T value, Class<T> cls) {
        return (value == null) ? null : plain.fromJson(plain.toJson(value), cls);
    }

    static String now() {
        return ISODate.parseDate(new Date(), TimeZone.getDefault());
    }
}
