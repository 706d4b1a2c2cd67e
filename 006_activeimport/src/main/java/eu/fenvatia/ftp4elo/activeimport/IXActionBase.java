/*
 * Looks up a repository configuration by alias in the current ELOFtpConfig and returns a connected
 * ELOIXWrapper for it. A wrapper is built on first use and then cached per repository id. The
 * cache is static, so all instances of all subclasses share the same wrappers, and each fetch
 * rechecks the connection. destroy logs out and drops every cached wrapper at once, so the next
 * getIxWrapper call builds fresh ones.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;

import java.util.HashMap;

public abstract class IXActionBase extends ActionBase {
    /**
     * Keyed by repository config id rather than alias, and static, so it is shared by all
     * instances.
     */
    private static final HashMap<String, ELOIXWrapper> ixWrapperMap = new HashMap<>();
    protected boolean shutdownFlag = false;

    public IXActionBase() {
    }

    public void destroy() {
        this.shutdownFlag = true;
        ELOIXWrapper[] ixWrappers = ixWrapperMap.values().toArray(new ELOIXWrapper[0]);
        ELOIXWrapper[] wrapperArray = ixWrappers;
        int length = ixWrappers.length;

        for(int i = 0; i < length; ++i) {
            ELOIXWrapper ixWrapper = wrapperArray[i];

            // A failed logout is caught and ignored, so the remaining wrappers still get logged
            // out and the map is still cleared.
            try {
                ixWrapper.logout();
            } catch (Exception ex) {
                ex.toString();
            }
        }

        ixWrapperMap.clear();
    }

    protected ELOIXWrapper getIxWrapper(ImportDir importDir) throws Exception {
        // A null repository id becomes an empty string, which the overload treats as a request for
        // the first configured repository.
        String repositoryId = "";
        if (importDir.getRepositoryId() != null) {
            repositoryId = importDir.getRepositoryId();
        }

        return this.getIxWrapper(repositoryId);
    }

    protected ELOIXWrapper getIxWrapper(String repositoryAliasName) throws Exception {
        ELOFtpIXConfig rep = null;
        ELOFtpIXConfig[] configs = ELOFtpConfig.getCurrentConfig().repositories().getELORepositories();
        ELOIXWrapper wrapper;
        // The alias is compared case-insensitively and the first match wins, e.g. "main" selects a
        // config aliased "MAIN".
        if (repositoryAliasName != null && repositoryAliasName.length() > 0) {
            ELOFtpIXConfig[] configCopy = configs;
            int length = configs.length;

            for(int i = 0; i < length; ++i) {
                ELOFtpIXConfig ixConfig = configCopy[i];
                if (ixConfig.getAliasName().compareToIgnoreCase(repositoryAliasName) == 0) {
                    rep = ixConfig;
                    break;
                }
            }

            if (rep == null) {
                throw new Exception("Cannot find repository with alias " + repositoryAliasName);
            }
        } else if (configs.length > 0) {
            // With no alias given, the first configured repository is used; with none configured,
            // rep stays null and the next check throws.
            rep = configs[0];
        }

        if (rep == null) {
            throw new Exception("No repository available for import dir");
        } else {
            String appID;
            if (!ixWrapperMap.containsKey(rep.getId())) {
                appID = "FTP4ELO XMLImport - #" + rep.getAliasName();
                ELOIXConfig ixConfigSrc = rep;
                // The expanded config, when present, supplies the user, password and URL instead
                // of the raw entry.
                if (rep.getExpandedConfig() != null) {
                    ixConfigSrc = rep.getExpandedConfig();
                }

                ELOIXConfig ixConfigDst = new ELOIXConfig();
                ixConfigDst.setApplicationID(appID);
                ixConfigDst.setUserName(ixConfigSrc.getUserName());
                ixConfigDst.setPassword(ixConfigSrc.getPassword());
                ixConfigDst.setRepositoryUrl(ixConfigSrc.getRepositoryUrl());
                wrapper = new ELOIXWrapper(ixConfigDst);
                // The connection is checked before the wrapper is cached, so a wrapper that fails
                // here is never stored and the next call tries again.
                wrapper.checkConnection();
                ixWrapperMap.put(rep.getId(), wrapper);
            } else {
                wrapper = ixWrapperMap.get(rep.getId());
                wrapper.checkConnection();
            }

            return wrapper;
        }
    }
}
