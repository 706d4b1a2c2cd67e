/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of a repository folder, kept in its config.json for a person to edit: licensee name and server licence
 * count (reported by getServerInfo), the build version of the maker's IX plug-in, masks with their lines, aspects, users, workflow templates and the tables of
 * dynamic keywords (keyed by mask line key). Written with plain defaults when the folder is first used.
 */
class RepositoryConfig {

    /** A user or group; password (plain or DesEncryption/Utils-encoded) is checked at login when set. */
    static class User {
        int id;
        String name;
        String password;
        int[] groups = new int[0];
        String ntName;
    }

    String licenseeName = "ELO stand-in repository";
    int nbOfServerLicenses = 10;
    /** Build version of the maker's IX plug-in; null = not installed (see LocalIXService.executeRegisteredFunction). */
    String pluginBuildVersion;
    DocMask[] masks;
    Aspect[] aspects = new Aspect[0];
    User[] users;
    WFDiagram[] workflowTemplates = new WFDiagram[0];
    Map<String, KeywordsDynamicResult> dynamicKeywords = new HashMap<>();

    /** Defaults: mask 0 "Freie Eingabe" without lines, user 0 "Administrator" without password. */
    static RepositoryConfig defaults() {
        RepositoryConfig cfg = new RepositoryConfig();
        DocMask mask = new DocMask();
        mask.setId(0);
        // the mask GUID the import code names as its default mask for child documents
        mask.setGuid("(E10E1000-E100-E100-E100-E10E10E10E30)");
        mask.setName("Freie Eingabe");
        mask.setText("");
        mask.setIndex("");
        mask.setLines(new DocMaskLine[0]);
        mask.setDetails(new DocMaskDetails());
        cfg.masks = new DocMask[] { mask };
        User admin = new User();
        admin.id = 0;
        admin.name = "Administrator";
        cfg.users = new User[] { admin };
        return cfg;
    }
}
