package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A business object of an import rule; its properties are mapped to {@code {<name>.<property>}}.
 */
public class BusinessObject extends IDObjectBase {
	/**
	 * name is the placeholder prefix: name "order" and property "total" give {order.total}.
	 */
	private String name;
	private String description;
	/**
	 * Final and created with the object, so getProperties never returns null; callers add to it.
	 */
	private final BusinessObjectPropertyCollection properties = new BusinessObjectPropertyCollection();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BusinessObjectPropertyCollection getProperties() {
		return properties;
	}
}
