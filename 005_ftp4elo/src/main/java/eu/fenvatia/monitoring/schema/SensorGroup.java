package eu.fenvatia.monitoring.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensors that report to the same alerts. A group without alerts reports to the alerts of the
 * configuration.
 */
public class SensorGroup {
	private String m_caption;
	/**
	 * An empty list falls back to the configuration's alerts; it does not mean the group sends no
	 * alerts.
	 */
	private final List<Alert> m_alerts = new ArrayList<Alert>();
	private final List<Sensor> m_sensors = new ArrayList<Sensor>();

	public String getCaption() {
		return m_caption;
	}

	public void setCaption(String value) {
		m_caption = value;
	}

	public List<Alert> getAlerts() {
		return m_alerts;
	}

	public List<Sensor> getSensors() {
		return m_sensors;
	}
}
