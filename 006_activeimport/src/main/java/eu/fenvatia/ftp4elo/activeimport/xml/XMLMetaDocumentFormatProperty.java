package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * One field of a meta document format: where its value is read (XPath and attribute, or INI
 * section and name) and the metadata field it goes to.
 */
public class XMLMetaDocumentFormatProperty {
	/**
	 * attribute and xpath are for XML formats, section and name for INI formats. A property fills
	 * the pair that matches its format.
	 */
	private String attribute;
	private String field;
	private String xpath;
	private String section;
	private String name;
	/**
	 * False unless set, so a property is optional by default.
	 */
	private boolean required = false;

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
