package eu.fenvatia.elo.easyapi;

import de.elo.ix.client.Sord;

/**
 * State of one structure element while the generator processes it; handed to the element
 * handler and to script events.
 */
public class ELOStructureElementContext {

	private final ELOStructureElement element;
	/**
	 * Shared with the generator: changes a handler makes here are what gets checked in.
	 */
	private final Sord targetSord;
	/** The folder does not exist yet and will be created. */
	private final boolean newSord;

	/** An existing folder is checked in again only when a handler asks for it; a new one always is. */
	private boolean needsCheckin = false;

	/**
	 * newSord is fixed here; needsCheckin starts false and only a handler can set it.
	 */
	public ELOStructureElementContext(ELOStructureElement element, Sord targetSord, boolean newSord) {
		this.element = element;
		this.targetSord = targetSord;
		this.newSord = newSord;
	}

	public ELOStructureElement getElement() {
		return element;
	}

	public Sord getTargetSord() {
		return targetSord;
	}

	public boolean isNewSord() {
		return newSord;
	}

	public boolean isNeedsCheckin() {
		return needsCheckin;
	}

	public void setNeedsCheckin(boolean needsCheckin) {
		this.needsCheckin = needsCheckin;
	}
}
