package eu.fenvatia.monitoring.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitoring configuration, read with XMLSerializer from the element "monitoringconfig" of
 * server.xml: the alerts ("alerts", one child per alert named by its mapped class name, e.g.
 * "MailAlert") and the sensor groups the engine runs.
 */
public class Configuration {
	/**
	 * These alerts serve every group whose own alert list is empty. The reader fills these lists
	 * directly, so there are no setters.
	 */
	private final List<Alert> m_alerts = new ArrayList<Alert>();
	private final List<SensorGroup> m_sensorGroups = new ArrayList<SensorGroup>();

	public List<Alert> getAlerts() {
		return m_alerts;
	}

	public List<SensorGroup> getSensorGroups() {
		return m_sensorGroups;
	}
}
