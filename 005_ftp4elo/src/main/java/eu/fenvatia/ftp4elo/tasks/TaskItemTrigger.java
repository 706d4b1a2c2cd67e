package eu.fenvatia.ftp4elo.tasks;

import java.util.EnumSet;

/**
 * Definition eines geplanten Jobs
 */
public class TaskItemTrigger {
	/**
	 * Einheit fuer die Wiederholungen
	 */
	private RepeatUnit repeatUnit;
	/**
	 * Wiederholungen wie oft
	 */
	private Integer repeatInterval;
	/**
	 * Ausfuehrungsbedingungen fuer den Start des Jobs
	 */
	private EnumSet<RunInterval> runInterval;
	/**
	 * Startzeit als Minuten nach 0:00
	 */
	private Integer startTime;
	/**
	 * Endzeit als Minuten nach 0:00
	 */
	private Integer endTime;

	/**
	 * All fields are boxed and start null, so an unset value can be told apart from 0.
	 */
	public RepeatUnit getRepeatUnit() {
		return repeatUnit;
	}
	public void setRepeatUnit( RepeatUnit repeatUnit ) {
		this.repeatUnit = repeatUnit;
	}
	/**
	 * Wiederholungen wie oft
	 */
	public Integer getRepeatInterval() {
		return repeatInterval;
	}
	public void setRepeatInterval( Integer repeatInterval ) {
		this.repeatInterval = repeatInterval;
	}
	/**
	 * Ausfuehrungsbedingungen fuer den Start des Jobs
	 */
	public EnumSet<RunInterval> getRunInterval() {
		return runInterval;
	}
	/**
	 * The set is stored as given, so later changes to it by the caller affect this trigger.
	 */
	public void setRunInterval( EnumSet<RunInterval> runInterval ) {
		this.runInterval = runInterval;
	}
	/**
	 * Startzeit als Minuten nach 0:00
	 */
	public Integer getStartTime() {
		// Minutes after midnight, e.g. 90 means 1:30; no range is enforced here.
		return startTime;
	}
	public void setStartTime( Integer startTime ) {
		this.startTime = startTime;
	}
	/**
	 * Endzeit als Minuten nach 0:00
	 */
	public Integer getEndTime() {
		return endTime;
	}
	public void setEndTime( Integer endTime ) {
		this.endTime = endTime;
	}
}
