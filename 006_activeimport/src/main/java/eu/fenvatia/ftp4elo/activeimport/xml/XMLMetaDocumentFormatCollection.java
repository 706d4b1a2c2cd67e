/*
 * List of formats with linear lookups that return the first match or null.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.UUID;

public class XMLMetaDocumentFormatCollection extends ArrayList<XMLMetaDocumentFormat> {

	private static final long serialVersionUID = 1L;
	
	public XMLMetaDocumentFormatCollection() {
	}

	/**
	 * The text must parse as a UUID, otherwise UUID.fromString throws IllegalArgumentException.
	 */
	public XMLMetaDocumentFormat getById(String id) {
		return getById(UUID.fromString(id));
	}
	
	public XMLMetaDocumentFormat getById(UUID id) {
		XMLMetaDocumentFormat ret = null;
		for (XMLMetaDocumentFormat fmt : this) {
			// getId() is dereferenced, so each format scanned before a match must have an id.
			if (fmt.getId().equals(id)) {
				ret = fmt;
				break;
			}
		}
		return ret;
	}
	
	public XMLMetaDocumentFormat getByName(String name) {
		XMLMetaDocumentFormat ret = null;
		for (XMLMetaDocumentFormat fmt : this) {
			// Matches names ignoring case, and formats scanned before a match need a non-null
			// name.
			if (fmt.getName().equalsIgnoreCase(name)) {
				ret = fmt;
				break;
			}
		}
		return ret;
	}
}
