/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package de.elo.utils;

import java.util.UUID;

/** Object GUIDs in the repository's form "(XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX)". */
public class GUID {

    public static String create() {
        return "(" + UUID.randomUUID().toString().toUpperCase() + ")";
    }
}
