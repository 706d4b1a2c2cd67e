package eu.fenvatia.ftp4elo.tasks;

import java.util.Date;

/**
 * Basis-Interface fuer eine Aufgabe
 *
 */
public interface TaskItemBase {
	/**
	 * Bedingung unter denen das Programm gestartet werden soll
	 *
	 * @return Liste der Bedingungen
	 */
	public TaskItemTriggerCollection getTriggers();

	/**
	 * Zeitstempel des letzten Ausfuehrungsendes
	 */
	public Date getLastFinishTime();

	/**
	 * Counterpart to getLastFinishTime; TaskItem stores the given Date as is, null included.
	 */
	public void setLastFinishTime( Date value );

	/**
	 * soll der Taskrunner beim Start den Prozess direkt ausfuehren, wenn das naechste geplante Startdatum vor dem Start des Dienstes liegt?
	 */
	public boolean isRunImmediately();

	public void setRunImmediately( boolean flag );
}
