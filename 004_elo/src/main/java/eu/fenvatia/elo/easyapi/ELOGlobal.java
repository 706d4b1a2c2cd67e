package eu.fenvatia.elo.easyapi;

/**
 * Process-wide switches of the easy API.
 */
public class ELOGlobal {

	/**
	 * Set when the daemon shuts down; wrappers then stop reconnecting to the IX.
	 */
	public static volatile boolean ShutdownAllConnections = false;

	/**
	 * Holds only static state, so no instances are made.
	 */
	private ELOGlobal() {
	}
}
