package eu.fenvatia.elo.easyapi.forms;

/**
 * Kind of a form element built from a mask line.
 */
public enum ElementType {
	/**
	 * Tab is a page of a Form; the other kinds are the fields placed on a tab.
	 */
	Tab,
	Text,
	Date,
	Number,
	List
}
