package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * One metadata key of a meta document. A low priority key is not reported as missing when the
 * target mask has no field for it.
 */
public class XMLMetaKey {
	private String name;
	private String value;
	/**
	 * False unless set. The no-argument constructor leaves name and value null.
	 */
	private boolean lowPriority = false;

	public XMLMetaKey() {
	}

	/**
	 * Sets all three fields at once. Passing lowPriority true keeps the key from being reported
	 * when the mask lacks its field.
	 */
	public XMLMetaKey(String name, String value, boolean lowPriority) {
		this.name = name;
		this.value = value;
		this.lowPriority = lowPriority;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isLowPriority() {
		return lowPriority;
	}

	public void setLowPriority(boolean lowPriority) {
		this.lowPriority = lowPriority;
	}
}
