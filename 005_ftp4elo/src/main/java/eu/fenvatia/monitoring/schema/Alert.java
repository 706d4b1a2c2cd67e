package eu.fenvatia.monitoring.schema;

/**
 * A way to tell someone that a sensor was raised (e.g. impl.mail.MailAlert). Alerts are read from
 * the element "alerts" of the configuration; a subclass is named there by its mapped element name.
 */
public abstract class Alert {
	/**
	 * Sends the alert for a raised sensor.
	 *
	 * @param sensor the raised sensor
	 * @param level the highest level its triggers raised
	 * @param details one line per raised trigger
	 * @param reminder TRUE if the same state was already alerted and is repeated after the
	 *            sensor's reminder interval
	 */
	public abstract void send(Sensor sensor, EscalationLevel level, String details, boolean reminder) throws Exception;
}
