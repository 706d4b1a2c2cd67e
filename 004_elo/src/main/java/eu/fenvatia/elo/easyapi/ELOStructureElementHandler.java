package eu.fenvatia.elo.easyapi;

/**
 * Callbacks of the structure generator around the checkin of each structure folder.
 */
public interface ELOStructureElementHandler {

	/**
	 * Called before the folder is checked in; the handler may change the target Sord and ask for
	 * a checkin of an existing folder through {@link ELOStructureElementContext#setNeedsCheckin(boolean)}.
	 */
	void beforeCheckin(ELOStructureElementContext eleCtx) throws Exception;

	/**
	 * Called only after a checkin; the target Sord then already carries its new id.
	 */
	void afterCheckin(ELOStructureElementContext eleCtx) throws Exception;
}
