package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.UUID;

/**
 * Base of the rule objects that are found by their id.
 */
public class IDObjectBase {
	/**
	 * Null until set. equals and hashCode are not based on it.
	 */
	protected UUID id;

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}
}
