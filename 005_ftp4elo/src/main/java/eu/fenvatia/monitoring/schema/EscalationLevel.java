package eu.fenvatia.monitoring.schema;

/**
 * Level a trigger raises. The constants are ordered from low to high, so a sensor whose triggers
 * raise several levels takes the highest one. A sensor with no raised trigger has no level (null).
 */
public enum EscalationLevel {
	/**
	 * Keep Warn before Error: the highest level among raised triggers follows this declaration
	 * order.
	 */
	Warn,
	Error
}
