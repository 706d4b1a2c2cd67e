/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import byps.RemoteException;
import de.elo.security.Utils;
import de.elo.utils.sec.DesEncryption;

/**
 * Opens connections to the local repository that stands for the server URL. "file:/path" names the repository
 * folder directly; any other URL (e.g. http://host:9090/ix-Archive/ix) names the folder &lt;root&gt;/ix-Archive, its
 * last path segment other than "ix", where &lt;root&gt; is the system property eloix.stub.root, else the environment
 * variable ELOIX_STUB_ROOT, else ${java.io.tmpdir}/eloix-stub. The host of the URL is never contacted.
 */
public class IXConnFactory {

    private static final Logger logger = LoggerFactory.getLogger(IXConnFactory.class);

    private final File folder;

    public IXConnFactory(String url, String appName, String appVersion) {
        this.folder = folderOf(url);
        if (logger.isDebugEnabled()) logger.debug("Repository URL " + url + " of " + appName + " -> folder " + folder);
    }

    /** Logs in a user of config.json; a password set for the user must match. runAs, when given, becomes the acting user. */
    public IXConnection create(String user, String password, String computerName, String runAsUser) throws RemoteException {
        LocalRepository repo = LocalRepository.open(folder);
        synchronized (repo) {
            RepositoryConfig.User u = findUser(repo, user);
            if (u == null || u.password != null && !u.password.isEmpty() && !plain(u.password).equals(plain(password))) {
                throw new RemoteException("[ELOIX:5002] Wrong user name or password for " + user);
            }
            String acting = (runAsUser != null && !runAsUser.isEmpty()) ? runAsUser : user;
            ClientInfo ci = new ClientInfo();
            ci.setTicket(UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
            // Tickets stay in the repository state with no expiry, so createFromTicket accepts
            // them in later runs. Indexserver tickets expire.
            repo.state.tickets.put(ci.getTicket(), acting);
            repo.saveState();
            return new IXConnection(repo, userInfo(repo, acting), ci);
        }
    }

    /** Logs in with a ticket handed out by an earlier login (LoginResult.getClientInfo().getTicket()) as its user. */
    public IXConnection createFromTicket(ClientInfo clientInfo) throws RemoteException {
        LocalRepository repo = LocalRepository.open(folder);
        synchronized (repo) {
            String user = (clientInfo == null || clientInfo.getTicket() == null) ? null : repo.state.tickets.get(clientInfo.getTicket());
            if (user == null) throw new RemoteException("[ELOIX:5002] Invalid ticket");
            ClientInfo ci = new ClientInfo();
            ci.setTicket(clientInfo.getTicket());
            ci.setLanguage(clientInfo.getLanguage());
            ci.setCountry(clientInfo.getCountry());
            return new IXConnection(repo, userInfo(repo, user), ci);
        }
    }

    private static UserInfo userInfo(LocalRepository repo, String name) {
        RepositoryConfig.User user = findUser(repo, name);
        UserInfo info = new UserInfo();
        info.setId(user == null ? -1 : user.id);
        info.setName(user == null ? name : user.name);
        info.setGroupList(user == null ? new int[0] : user.groups);
        return info;
    }

    /** Nothing to release: the repository stays open for other connections. */
    public void done() {
    }

    static RepositoryConfig.User findUser(LocalRepository repo, String name) {
        for (RepositoryConfig.User u : repo.config.users) {
            if (u.name != null && u.name.equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    private static String plain(String pwd) throws RemoteException {
        try {
            if (pwd == null) return "";
            if (DesEncryption.isEncrypted(pwd)) return new DesEncryption().decrypt(pwd);
            return Utils.isEncrypted1(pwd) ? Utils.decryptPassword1(pwd) : pwd;
        } catch (Exception e) {
            throw new RemoteException("Cannot decode password: " + e.getMessage(), e);
        }
    }

    /** The repository folder of a URL (see the class comment). */
    static File folderOf(String url) {
        if (url != null && url.regionMatches(true, 0, "file:", 0, 5)) {
            try {
                return new File(new URI(url));
            } catch (URISyntaxException | IllegalArgumentException e) {
                return new File(url.substring(5));
            }
        }
        String root = System.getProperty("eloix.stub.root");
        if (root == null || root.isEmpty()) root = System.getenv("ELOIX_STUB_ROOT");
        if (root == null || root.isEmpty()) root = new File(System.getProperty("java.io.tmpdir"), "eloix-stub").getPath();
        String name = "default";
        if (url != null) {
            String path = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/]*", "").replaceAll("[?#].*", "");
            for (String seg : path.split("/")) {
                if (!seg.isEmpty() && !seg.equalsIgnoreCase("ix")) name = seg;
            }
        }
        return new File(root, name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "_"));
    }
}
