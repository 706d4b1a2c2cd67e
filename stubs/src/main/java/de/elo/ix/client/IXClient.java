/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Client helpers. */
public class IXClient {

    /** File extension without the dot ("pdf" for "a.pdf"); "" for null or a name without one. */
    public static String getFileExt(String fileName) {
        if (fileName == null) return "";
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1);
    }
}
