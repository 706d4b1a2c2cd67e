package eu.fenvatia.ftp4elo.activeimport;

/**
 * Monitoring of an import dir (element "monitoringsettings" of an import dir in server.xml): files
 * with the error extensions raise an error; files with the work extensions that are older than the
 * minimum file age raise a warning. Times are given in seconds; extension lists are separated by "|"
 * as for ExtensionFilter.
 */
public class ImportDirMonitoringSettings {
	/**
	 * Monitoring stays off until setEnabled(true) is called.
	 */
	private boolean m_enabled = false;
	/**
	 * Defaults: a check every 300 s (5 minutes) and a repeated alert every 3600 s (one hour) while
	 * it still holds.
	 */
	private int m_interval = 300;
	private int m_reminderInterval = 3600;
	private String m_errorExtensions = "*.err|*.errmissing";
	private String m_workExtensions = "*.xml";
	/**
	 * There is no setter, so this always stays 3600 s: a work file is reported once it has waited
	 * an hour.
	 */
	private long m_minFileAge = 3600;

	public boolean isEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean value) {
		m_enabled = value;
	}

	/**
	 * @return seconds between two checks of the import dir
	 */
	public int getInterval() {
		return m_interval;
	}

	public void setInterval(int value) {
		m_interval = value;
	}

	/**
	 * @return seconds after which an alert that still holds is sent again
	 */
	public int getReminderInterval() {
		return m_reminderInterval;
	}

	public void setReminderInterval(int value) {
		m_reminderInterval = value;
	}

	/**
	 * @return patterns of the files that mark a failed import (default the ".err" and
	 *         ".errmissing" files the import actions leave behind)
	 */
	public String getErrorExtensions() {
		return m_errorExtensions;
	}

	public void setErrorExtensions(String value) {
		m_errorExtensions = value;
	}

	/**
	 * @return patterns of the files that wait for the import (default the XML meta files of the
	 *         XML import)
	 */
	public String getWorkExtensions() {
		return m_workExtensions;
	}

	public void setWorkExtensions(String value) {
		m_workExtensions = value;
	}

	/**
	 * @return age in seconds from which a waiting work file is reported; server.xml does not set it
	 */
	public long getMinFileAge() {
		return m_minFileAge;
	}
}
