/*
 * Holds a form's name, caption and GUID, each null until set, and the list of its top-level
 * elements.
 */
package eu.fenvatia.elo.easyapi.forms;

import java.util.ArrayList;
import java.util.List;

/**
 * A keywording form built from a mask; its children are the tab pages.
 */
public class Form {

	private String name = null;
	private String caption = null;
	private String guid = null;
	/**
	 * getChildren returns this list itself, so callers fill the form by adding to it; it is never
	 * null or replaced.
	 */
	private final List<FormElement> children = new ArrayList<FormElement>();

	public Form() {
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

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public List<FormElement> getChildren() {
		return children;
	}
}
