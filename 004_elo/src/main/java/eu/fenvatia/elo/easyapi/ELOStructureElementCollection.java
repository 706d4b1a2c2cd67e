package eu.fenvatia.elo.easyapi;

import java.util.ArrayList;

/**
 * Ordered list of structure elements of one level.
 */
public class ELOStructureElementCollection extends ArrayList<ELOStructureElement> {

	/**
	 * Fixed so serialized lists stay readable when this class changes.
	 */
	private static final long serialVersionUID = 1L;

	public ELOStructureElementCollection() {
	}
}
