package eu.fenvatia.ftp4elo.tasks;

import eu.fenvatia.ftp4elo.backup.BackupTargetMappingCollection;

import java.util.Date;

/**
 * Eine Aufgabe, die regelmäßig ausgeführt werden soll
 */
public class TaskItem implements TaskItemBase {
	/**
	 * Kommandozeilenparameter
	 */
	private String arguments;
	/**
	 * ist die Aufgabe aktiviert?
	 */
	private boolean enabled = true;
	/**
	 * Die ausführende EXE Datei
	 */
	private String exeFileName;
	/**
	 * Name, unter dem die Aufgabe angezeigt werden soll
	 */
	private String name;
	/**
	 * Beschreibungstext, der angezeigt werden soll
	 */
	private String description;
	/**
	 * Liste von Verarbeitungen, die für die Aufgabe ausgeführt werden sollen
	 */
	private BackupTargetMappingCollection backupTargets = new BackupTargetMappingCollection();
	/**
	 * Liste von automatischen Jobs, die für die Aufgabe ausgeführt werden sollen
	 */
	private TaskItemTriggerCollection triggers = new TaskItemTriggerCollection();
	/**
	 * Dateiname, in den alle Meldungen geschrieben werden sollen
	 */
	private String logFileName;
	/**
	 * Zeitstempel des letzten Ausführungsendes
	 */
	private Date lastFinishTime;
	/**
	 * soll der Taskrunner beim Start den Prozess direkt ausführen, wenn das nächste geplante Startdatum vor dem Start des Dienstes liegt?
	 */
	private boolean runImmediately = false;
	/**
	 * Arbeitsverzeichnis des Prozesses
	 */
	private String workingDir;
	
	/**
	 * Parameter, die beim Start des Programms an die EXE-Datei gehängt werden sollen
	 */
	public String getArguments() {
		// Kept as one string; nothing here splits it into separate parameters.
		return arguments;
	}
	public void setArguments( String arguments ) {
		this.arguments = arguments;
	}
	/**
	 * Die ausführende EXE Datei
	 */
	public String getExeFileName() {
		return exeFileName;
	}
	public void setExeFileName( String exeFileName ) {
		this.exeFileName = exeFileName;
	}
	/**
	 * Name, unter dem die Aufgabe angezeigt werden soll
	 */
	public String getName() {
		return name;
	}
	public void setName( String name ) {
		this.name = name;
	}
	/**
	 * Beschreibungstext, der angezeigt werden soll
	 */
	public String getDescription() {
		return description;
	}
	public void setDescription( String description ) {
		this.description = description;
	}
	/**
	 * Liste von automatischen Jobs, die für die Aufgabe ausgeführt werden sollen
	 */
	@Override
	public TaskItemTriggerCollection getTriggers() {
		// The stored list itself is returned, so additions by the caller change this task's
		// triggers. It starts empty, not null, and only becomes null if a setter passes null.
		return triggers;
	}
	public void setTriggers( TaskItemTriggerCollection triggers ) {
		this.triggers = triggers;
	}
	/**
	 * Gibt an, ob die Aufgabe aktiviert ist
	 */
	public boolean isEnabled() {
		// Defaults to true, so a new task is active until disabled.
		return enabled;
	}
	public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}
	/**
	 * Liste der Import-Verarbeitungen
	 */
	public BackupTargetMappingCollection getBackupTargets() {
		// The stored collection is returned as is; it starts empty rather than null.
		return backupTargets;
	}
	public void setBackupTargets( BackupTargetMappingCollection backupTargets ) {
		this.backupTargets = backupTargets;
	}
	/**
	 * Zeitpunkt des letzten Endes der Ausführung
	 */
	@Override
	public Date getLastFinishTime() {
		// Null until setLastFinishTime is called. The same Date instance that was passed in is
		// stored and handed out.
		return lastFinishTime;
	}
	@Override
	public void setLastFinishTime( Date lastFinishTime ) {
		this.lastFinishTime = lastFinishTime;
	}
	/**
	 * Dateiname, in den alle Meldungen geschrieben werden sollen
	 */
	public String getLogFileName() {
		return logFileName;
	}
	public void setLogFileName( String logFileName ) {
		this.logFileName = logFileName;
	}
	/**
	 * soll der Taskrunner beim Start den Prozess direkt ausführen, wenn das nächste geplante Startdatum vor dem Start des Dienstes liegt?
	 */
	@Override
	public boolean isRunImmediately() {
		// Defaults to false.
		return runImmediately;
	}
	@Override
	public void setRunImmediately( boolean flag ) {
		this.runImmediately = flag;
	}
	
	/**
	 * Arbeitsverzeichnis des Prozesses
	 */
	public String getWorkingDir() {
		return workingDir;
	}
	public void setWorkingDir( String workingDir ) {
		this.workingDir = workingDir;
	}
}
