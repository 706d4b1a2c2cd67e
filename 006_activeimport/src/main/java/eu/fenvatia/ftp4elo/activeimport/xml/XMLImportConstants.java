/*
 * Holds one shared string constant, the import directory suffix.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

public class XMLImportConstants {
    public static final String IMPORT_DIR_SUFFIX=".importdir";
}
