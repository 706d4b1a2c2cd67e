package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A parameter sent to a data service; its value is resolved like a meta mapping source.
 */
public class XMLDataServiceParameter {
	private String name;
	private String value;
	/**
	 * Not required unless the rule sets it. name and value stay null until set.
	 */
	private boolean required = false;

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

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
