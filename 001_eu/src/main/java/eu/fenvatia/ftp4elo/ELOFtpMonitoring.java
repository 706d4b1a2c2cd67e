/*
 * Turns the daemon's monitoring configuration into a running monitoring engine for import
 * directories. start copies every configured alert into one sensor group captioned ImportDirs. It
 * then adds one sensor for each import dir whose monitoring is enabled, attaches the group to the
 * configuration and starts an engine over that configuration. stop halts the engine if start
 * created one. Nothing is started when there are no alerts or no enabled import dirs.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirMonitoringSettings;
import eu.fenvatia.monitoring.impl.core.MonitoringEngineManager;
import eu.fenvatia.monitoring.impl.filesystem.FileSystemTrigger;
import eu.fenvatia.monitoring.schema.Alert;
import eu.fenvatia.monitoring.schema.Configuration;
import eu.fenvatia.monitoring.schema.EscalationLevel;
import eu.fenvatia.monitoring.schema.Sensor;
import eu.fenvatia.monitoring.schema.SensorGroup;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELOFtpMonitoring {
	protected Logger logger = LoggerFactory.getLogger(ELOFtpMonitoring.class);
	
	private	ELOFtpDaemon	daemon;
	/**
	 * Stays null unless start built at least one sensor, which is why stop checks it before
	 * stopping.
	 */
	private MonitoringEngineManager	monitoringEngineManager = null;
	
	public ELOFtpMonitoring(ELOFtpDaemon daemon) {
		this.daemon = daemon;
	}
	
	public void start() {
		Configuration config = daemon.getFtpConfig().getMonitoringConfig();
		// A missing configuration or an empty alert list ends start here, before any sensor is
		// built, so a later stop has nothing to halt.
		if (config == null || config.getAlerts().size() <= 0) {
			logger.info("No alerts have been defined. No monitoring active.");
			return;
		}
		
		SensorGroup sensorGroup = new SensorGroup();
		sensorGroup.setCaption("ImportDirs");
		for (Alert alert : config.getAlerts()) {
			sensorGroup.getAlerts().add(alert);
		}
		
		ImportDirMonitoringSettings settings;
		Sensor sensor;
		File filePath;
		FileSystemTrigger trigger;
		
		for (ImportDir idir : daemon.getFtpConfig().importdirs()) {
			if (idir.getMonitoringSettings().isEnabled()) {
				logger.info("Generating monitoring sensor for Import-Dir: " + idir.getAlias());
				logger.info("Interval: " + idir.getMonitoringSettings().getInterval());
				logger.info("Reminder: " + idir.getMonitoringSettings().getReminderInterval());
				logger.info("Error-Extensions: " + idir.getMonitoringSettings().getErrorExtensions());
				logger.info("Work-Extensions: " + idir.getMonitoringSettings().getWorkExtensions());
				logger.info("Min-FileAge: " + idir.getMonitoringSettings().getMinFileAge());
				
				sensor = new Sensor();
				sensor.setName("ImportDir-" + idir.getAlias());
				sensor.setCaption("Sensor for import dir " + idir.getAlias());
				sensor.getExtendedProperties().put("Path", idir.getPath());
				// This property records the import dir's own polling interval, while the sensor's
				// check interval set below comes from the monitoring settings; the two values can
				// differ.
				sensor.getExtendedProperties().put("Interval", Integer.toString(idir.getInterval()));
								
				settings = idir.getMonitoringSettings();
				filePath = new File(idir.getPath());
				sensor.setInterval(settings.getInterval());
				sensor.setReminderInterval(settings.getReminderInterval());
				
				// Two triggers watch the same path: files matching the error extensions raise
				// Error, and files matching the work extensions raise Warn only once they reach
				// the minimum file age.
				trigger = new FileSystemTrigger();
				trigger.setFilePath(filePath);
				trigger.setExtensions(settings.getErrorExtensions());
				trigger.setEscalationLevel(EscalationLevel.Error);
				sensor.getTriggers().add(trigger);				
				trigger = new FileSystemTrigger();
				trigger.setFilePath(filePath);
				trigger.setExtensions(settings.getWorkExtensions());
				// The minimum age from the settings is narrowed to int here.
				trigger.setMinFileAge((int)settings.getMinFileAge());
				trigger.setEscalationLevel(EscalationLevel.Warn);
				sensor.getTriggers().add(trigger);
				
				sensorGroup.getSensors().add(sensor);
			}
		}
		
		// The group is added to the shared configuration only when at least one enabled import dir
		// produced a sensor, and the engine is built from that same configuration object.
		if (sensorGroup.getSensors().size() > 0) {
			config.getSensorGroups().add(sensorGroup);
						
			monitoringEngineManager = new MonitoringEngineManager(config);
			monitoringEngineManager.start();
						
		} else {
			logger.info("No sensors have been defined. No monitoring active.");
		}
	}
	
	public void stop() {
		if (monitoringEngineManager != null) {
			monitoringEngineManager.stop();
		}
	}
}
