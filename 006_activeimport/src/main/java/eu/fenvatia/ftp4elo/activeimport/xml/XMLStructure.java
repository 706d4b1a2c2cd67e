package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

/**
 * One archive path of an import rule, a level per element.
 */
public class XMLStructure extends ArrayList<XMLStructureElement> {
	/**
	 * This id exists only for the Serializable ArrayList. The class adds no members.
	 */
	private static final long serialVersionUID = 1L;
}
