package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A target field (mask field or map field) with the value an import writes into it. The original
 * meta key is kept for fields that were mapped automatically.
 */
public class XMLIndex {
	private String name;
	private String value;
	/**
	 * Only the three-argument constructor sets it, and it has no setter, so it is null for other
	 * indexes.
	 */
	private XMLMetaKey originalKey = null;

	/**
	 * For building an index through the setters.
	 */
	public XMLIndex() {
	}

	public XMLIndex(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public XMLIndex(String name, String value, XMLMetaKey originalKey) {
		this(name, value);
		this.originalKey = originalKey;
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

	public XMLMetaKey getOriginalKey() {
		return originalKey;
	}
}
