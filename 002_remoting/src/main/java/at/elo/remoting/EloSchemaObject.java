/*
 * Holds one node of a schema tree: name, guid, numeric id and caption, a schema type, an optional
 * inline descriptor file, typed attributes and child nodes of the same class. Attributes can be
 * replaced with setAttributes or appended one at a time through the pushAttribute overloads, which
 * all end in the array-growing variant.
 */
package at.elo.remoting;

public class EloSchemaObject {
	private EloSchemaAttribute[] attributes = null;
	private EloSchemaObject[] children = null;
	private String caption = null;
	private String name = null;
	private String guid = null;
	/**
	 * -1 marks an id that has not been set, just as type starts at Invalid.
	 */
	private int id = -1;
	private EloSchemaType type = EloSchemaType.Invalid;
	private EloInlineFile descriptor = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public EloSchemaAttribute[] getAttributes() {
		return attributes;
	}

	public void setAttributes(EloSchemaAttribute[] attributes) {
		this.attributes = attributes;
	}
	
	/**
	 * Appends an attribute of the given type with null data.
	 */
	public void pushAttribute(EloSchemaAttributeType type) {
		pushAttribute(type, null);
	}
	
	public void pushAttribute(EloSchemaAttributeType type, String data) {
		EloSchemaAttribute attr = new EloSchemaAttribute();
		attr.setData(data);
		attr.setType(type);
		pushAttribute(attr);
	}
	
	public void pushAttribute(EloSchemaAttribute attr) {
		// A null or empty array becomes a one-element array; otherwise each call copies into a new
		// array one longer, so n pushes cost O(n²) copying in total.
		if(attributes==null || attributes.length==0) {
			attributes = new EloSchemaAttribute[] {attr};
		} else {
			EloSchemaAttribute[] newArr = new EloSchemaAttribute[attributes.length + 1];
			System.arraycopy(attributes, 0, newArr, 0, attributes.length);
			newArr[newArr.length-1] = attr;
			attributes = newArr;
		}
	}

	public EloSchemaType getType() {
		return type;
	}

	public void setType(EloSchemaType type) {
		this.type = type;
	}

	public EloInlineFile getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(EloInlineFile descriptor) {
		this.descriptor = descriptor;
	}

	public EloSchemaObject[] getChildren() {
		return children;
	}

	public void setChildren(EloSchemaObject[] children) {
		this.children = children;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}


}
