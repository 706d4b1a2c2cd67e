/*
 * Keys are sorted and looked up ignoring case, so "Title" and "TITLE" are one entry.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.TreeMap;

public class XMLMetaKeyMap extends TreeMap<String, XMLMetaKey> {

	private static final long serialVersionUID = 1L;
		
	public XMLMetaKeyMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

}
