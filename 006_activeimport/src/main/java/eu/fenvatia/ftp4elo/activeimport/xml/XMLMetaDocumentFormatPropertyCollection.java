/*
 * Ordered list of format properties, filled in the order the descriptor lists them.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

public class XMLMetaDocumentFormatPropertyCollection extends ArrayList<XMLMetaDocumentFormatProperty> {

}
