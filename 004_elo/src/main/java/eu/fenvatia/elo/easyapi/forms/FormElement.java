package eu.fenvatia.elo.easyapi.forms;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab page or a field of a form. Min and max are the length limits of text fields and the value
 * limits of number fields.
 */
public class FormElement {

	/**
	 * A new element is a text field until setType is called.
	 */
	private ElementType type = ElementType.Text;
	private int id = 0;
	private String name = null;
	private String caption = null;
	/** Decimal places of number fields. */
	private int precision = 0;
	/** Only values of the keyword list are allowed. */
	private boolean onlyList = false;
	/**
	 * Both are 0 until set; for text fields they are lengths, for number fields values.
	 */
	private int min = 0;
	private int max = 0;
	/**
	 * The fields of a tab page; filled in place through getChildren.
	 */
	private final List<FormElement> children = new ArrayList<FormElement>();

	public FormElement() {
	}

	public ElementType getType() {
		return type;
	}

	public void setType(ElementType type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public boolean isOnlyList() {
		return onlyList;
	}

	public void setOnlyList(boolean onlyList) {
		this.onlyList = onlyList;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public List<FormElement> getChildren() {
		return children;
	}
}
