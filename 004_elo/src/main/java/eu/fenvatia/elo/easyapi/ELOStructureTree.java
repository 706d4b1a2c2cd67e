package eu.fenvatia.elo.easyapi;

/**
 * The top level of a structure definition, as read from an import rule.
 */
public class ELOStructureTree extends ELOStructureElementCollection {

	/**
	 * Kept fixed so serialized trees stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	public ELOStructureTree() {
	}
}
