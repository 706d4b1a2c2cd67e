/*
 * Holds the name, caption, rank and value type of one business object property; the id comes from
 * IDObjectBase.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A property of a business object.
 */
public class BusinessObjectProperty extends IDObjectBase {
	private String name;
	private String caption;
	/**
	 * Defaults to 0 when no rank is set.
	 */
	private int rank;
	/**
	 * New properties are typed String until setType replaces it.
	 */
	private BusinessPropertyType type = BusinessPropertyType.String;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public BusinessPropertyType getType() {
		return type;
	}

	public void setType(BusinessPropertyType type) {
		this.type = type;
	}
}
