package eu.fenvatia.monitoring.impl.core;

import eu.fenvatia.monitoring.schema.Alert;
import eu.fenvatia.monitoring.schema.Configuration;
import eu.fenvatia.monitoring.schema.EscalationLevel;
import eu.fenvatia.monitoring.schema.Sensor;
import eu.fenvatia.monitoring.schema.SensorGroup;
import eu.fenvatia.monitoring.schema.Trigger;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the sensors of a monitoring configuration on one scheduler thread. Each sensor is checked at
 * start and then every interval seconds. When its triggers raise a level, the alerts of its group
 * (or, if the group has none, of the configuration) are sent once, again after the reminder
 * interval while the state holds, and at once when the level rises. When no trigger is raised any
 * more the sensor is back to normal and a new raise is alerted again.
 */
public class MonitoringEngineManager {
	private static final Logger logger = LoggerFactory.getLogger(MonitoringEngineManager.class);

	/** seconds used for a sensor without a positive interval */
	private static final int DEFAULT_INTERVAL = 60;

	private final Configuration m_config;
	private ScheduledExecutorService m_scheduler = null;

	public MonitoringEngineManager(Configuration config) {
		m_config = config;
	}

	/**
	 * Starts the scheduler thread for all sensors of the configuration; does nothing if already
	 * started.
	 */
	public synchronized void start() {
		if (m_scheduler != null) {
			return;
		}
		// There is one thread for all sensors, so checks run one after another and a slow sensor
		// delays the others.
		ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "MonitoringEngine");
			t.setDaemon(true);
			return t;
		});
		// After shutdown, checks that were scheduled but have not started are dropped.
		scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		m_scheduler = scheduler;

		int count = 0;
		for (SensorGroup group : m_config.getSensorGroups()) {
			List<Alert> alerts = group.getAlerts().size() > 0 ? group.getAlerts() : m_config.getAlerts();
			for (Sensor sensor : group.getSensors()) {
				int interval = sensor.getInterval() > 0 ? sensor.getInterval() : DEFAULT_INTERVAL;
				// With a fixed delay, the interval counts from the end of a check. For example, a
				// check taking 10 s every 60 s starts about every 70 s.
				scheduler.scheduleWithFixedDelay(new SensorJob(sensor, alerts), 0, interval, TimeUnit.SECONDS);
				count++;
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("Monitoring engine started with " + count + " sensor(s)");
		}
	}

	/**
	 * Ends the scheduler thread, waiting a few seconds for a running check.
	 */
	public synchronized void stop() {
		if (m_scheduler == null) {
			return;
		}
		m_scheduler.shutdownNow();
		try {
			m_scheduler.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag for the caller. m_scheduler is cleared even if the wait
			// was cut short.
			Thread.currentThread().interrupt();
		}
		m_scheduler = null;
		if (logger.isInfoEnabled()) {
			logger.info("Monitoring engine stopped");
		}
	}

	/**
	 * One check of a sensor; keeps the sensor's state between the runs.
	 */
	private static class SensorJob implements Runnable {
		/**
		 * The state fields need no locking: a job is run only by the single scheduler thread, one
		 * run at a time.
		 */
		private final Sensor m_sensor;
		private final List<Alert> m_alerts;
		/** level of the last check, null while normal */
		private EscalationLevel m_level = null;
		/** time the alerts were last sent for the current state */
		private long m_lastAlert = 0;

		SensorJob(Sensor sensor, List<Alert> alerts) {
			m_sensor = sensor;
			m_alerts = alerts;
		}

		@Override
		public void run() {
			// an exception would end the scheduling of this sensor, so everything is caught
			try {
				check();
			} catch (Throwable ex) {
				logger.error("Monitoring check of sensor " + m_sensor.getName() + " failed: ", ex);
			}
		}

		private void check() {
			EscalationLevel level = null;
			StringBuilder details = new StringBuilder();
			for (Trigger trigger : m_sensor.getTriggers()) {
				String raised;
				try {
					raised = trigger.check();
				} catch (Exception ex) {
					logger.error("Trigger of sensor " + m_sensor.getName() + " failed: ", ex);
					continue;
				}
				if (raised == null) {
					continue;
				}
				// A trigger without an escalation level counts as Error. A trigger that throws
				// counts as not raised.
				EscalationLevel tl = trigger.getEscalationLevel() != null ? trigger.getEscalationLevel()
						: EscalationLevel.Error;
				if (level == null || tl.compareTo(level) > 0) {
					level = tl;
				}
				details.append(tl).append(": ").append(raised).append('\n');
			}

			long now = System.currentTimeMillis();
			if (level == null) {
				if (m_level != null && logger.isInfoEnabled()) {
					logger.info("Sensor " + m_sensor.getName() + " is back to normal");
				}
				m_level = null;
				return;
			}
			// A lower level than before sends no alert, but it is stored, so a later rise back
			// alerts at once.
			boolean first = m_level == null || level.compareTo(m_level) > 0;
			// The reminder interval is in seconds; zero or less means no reminders.
			boolean remind = !first && m_sensor.getReminderInterval() > 0
					&& now - m_lastAlert >= m_sensor.getReminderInterval() * 1000L;
			m_level = level;
			if (!first && !remind) {
				return;
			}
			if (logger.isInfoEnabled()) {
				logger.info("Sensor " + m_sensor.getName() + " raised " + level + (remind ? " (reminder)" : "")
						+ ", sending " + m_alerts.size() + " alert(s)");
			}
			// The time is set before sending, so an alert that fails is not retried until the next
			// reminder.
			m_lastAlert = now;
			for (Alert alert : m_alerts) {
				try {
					alert.send(m_sensor, level, details.toString(), remind);
				} catch (Exception ex) {
					logger.error("Sending alert " + alert.getClass().getSimpleName() + " for sensor "
							+ m_sensor.getName() + " failed: ", ex);
				}
			}
		}
	}
}
