package eu.fenvatia.monitoring.schema;

/**
 * A condition a sensor checks at each interval (e.g. impl.filesystem.FileSystemTrigger). When the
 * condition holds, the trigger raises its escalation level.
 */
public abstract class Trigger {
	/**
	 * A trigger without a configured level raises Error, the higher of the two levels.
	 */
	private EscalationLevel m_escalationLevel = EscalationLevel.Error;

	public EscalationLevel getEscalationLevel() {
		return m_escalationLevel;
	}

	public void setEscalationLevel(EscalationLevel value) {
		m_escalationLevel = value;
	}

	/**
	 * Checks the condition.
	 *
	 * @return a short description of what raised the trigger, or null if the condition does not
	 *         hold
	 */
	public abstract String check() throws Exception;
}
