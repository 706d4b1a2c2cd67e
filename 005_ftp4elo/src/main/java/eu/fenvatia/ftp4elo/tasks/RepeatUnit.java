package eu.fenvatia.ftp4elo.tasks;

/**
 * Zeiteinheit fuer Wiederholungen bei mehrfacher Ausfuehrung
 */
public enum RepeatUnit {
	/**
	 * Unit in which TaskItemTrigger counts its repeatInterval.
	 */
	Seconds,
	Minutes,
	Hours;
}
