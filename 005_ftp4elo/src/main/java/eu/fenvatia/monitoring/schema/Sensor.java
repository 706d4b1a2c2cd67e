package eu.fenvatia.monitoring.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Something watched by the monitoring engine: its triggers are checked every interval seconds. While
 * one of them is raised the alerts of the sensor's group are sent once and again every reminder
 * interval seconds.
 */
public class Sensor {
	private String m_name;
	private String m_caption;
	/**
	 * The default is one check a minute.
	 */
	private int m_interval = 60;
	/**
	 * 3600 seconds sends a reminder once an hour while the state holds.
	 */
	private int m_reminderInterval = 3600;
	/**
	 * The LinkedHashMap keeps the configured order, which is the order the alert text lists them
	 * in.
	 */
	private final Map<String, String> m_extendedProperties = new LinkedHashMap<String, String>();
	private final List<Trigger> m_triggers = new ArrayList<Trigger>();

	public String getName() {
		return m_name;
	}

	public void setName(String value) {
		m_name = value;
	}

	public String getCaption() {
		return m_caption;
	}

	public void setCaption(String value) {
		m_caption = value;
	}

	/**
	 * @return seconds between two checks of the triggers
	 */
	public int getInterval() {
		return m_interval;
	}

	public void setInterval(int value) {
		m_interval = value;
	}

	/**
	 * @return seconds after which the alerts of a state that still holds are sent again; 0 or less
	 *         sends them only once
	 */
	public int getReminderInterval() {
		return m_reminderInterval;
	}

	public void setReminderInterval(int value) {
		m_reminderInterval = value;
	}

	/**
	 * @return free name/value pairs describing the sensor, listed in the alerts (e.g. "Path")
	 */
	public Map<String, String> getExtendedProperties() {
		return m_extendedProperties;
	}

	public List<Trigger> getTriggers() {
		return m_triggers;
	}
}
