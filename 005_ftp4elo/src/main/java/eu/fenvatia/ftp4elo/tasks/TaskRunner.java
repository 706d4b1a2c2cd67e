package eu.fenvatia.ftp4elo.tasks;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ExecHelper;
import eu.fenvatia.ftp4elo.activeimport.ExecResult;
import eu.fenvatia.ftp4elo.activeimport.ExecSettings;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;
import eu.fenvatia.ftp4elo.activeimport.backup.RsyncSettings;
import eu.fenvatia.ftp4elo.activeimport.backup.RsyncWrapper;
import eu.fenvatia.ftp4elo.backup.BackupTarget;
import eu.fenvatia.ftp4elo.backup.BackupTargetMapping;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the scheduled tasks of server.xml (a program, then the backup mappings through rsync) and
 * the import dirs that the daemon's start registered (enabletaskscheduler), each when one of its
 * triggers falls due, and any item whose run-immediately flag is set (a "run now" request). Every
 * item runs in its own thread, one run at a time.
 * <p>
 * Trigger rules: a trigger is active on the days of its run interval (Daily = every day; none set =
 * every day), from startTime to endTime (minutes after 0:00; default 0 and 1439). Without a repeat
 * interval it falls due once a day at startTime; with one, every repeatInterval repeatUnits from
 * startTime up to endTime. A time that lies before the runner started is not made up for.
 */
public class TaskRunner implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(TaskRunner.class);

	private final Set<TaskItemBase> runningItems = Collections.synchronizedSet(new HashSet<TaskItemBase>());
	/** per item: the latest due time that has been handled */
	private final Map<TaskItemBase, Date> handledDueTimes = new HashMap<TaskItemBase, Date>();
	/**
	 * A synchronized set, because register() can be called from other threads while the runner
	 * loop copies it with toArray.
	 */
	private final Set<ImportDir> importDirs = Collections.synchronizedSet(new HashSet<ImportDir>());
	private volatile boolean shutdown = false;
	private Thread thread = null;
	private Date startTime = null;

	public void start()
	{
		startTime = new Date();
		shutdown = false;
		thread = new Thread(this, "TaskRunner");
		thread.setDaemon(true);
		thread.start();
		if (logger.isInfoEnabled()) logger.info("Task runner started.");
	}

	public void stop()
	{
		shutdown = true;
		if (thread != null) {
			thread.interrupt();
			// Waits at most 5 s for the loop. Worker threads that are already running are daemons
			// and are not waited for.
			try { thread.join(5000); } catch (InterruptedException ex) { }
			thread = null;
		}
		if (logger.isInfoEnabled()) logger.info("Task runner stopped.");
	}

	/** An import dir of this instance that the licensed start set up for the task scheduler. */
	public void register(ImportDir importDir)
	{
		importDirs.add(importDir);
	}

	public boolean isTaskRunning(ImportDir importDir)
	{
		return runningItems.contains(importDir);
	}

	@Override
	public void run()
	{
		while (!shutdown) {
			try {
				// The config is fetched again on every pass, so edits to the scheduled tasks apply
				// within about a second.
				ELOFtpConfig config = ELOFtpDaemonImpl.getSingleton().getFtpConfig();
				Date now = new Date();
				for (final TaskItem task : config.getScheduledTasks()) {
					if (task.isEnabled())
						check(task, now, () -> runTask(task, config));
				}
				for (final ImportDir importDir : importDirs.toArray(new ImportDir[0]))
					check(importDir, now, () -> ImportDirThreadImpl.runActions(importDir));
			} catch (Exception ex) {
				logger.error("Task runner: " + ex.getMessage(), ex);
			}
			try { Thread.sleep(1000); } catch (InterruptedException ex) { }
		}
	}

	private interface TaskBody { void run() throws Exception; }

	/**
	 * Starts the item in a thread of its own when a run is requested or a trigger fell due since the
	 * last check, unless it is still running.
	 */
	private void check(final TaskItemBase item, Date now, final TaskBody body)
	{
		Date due = null;
		for (TaskItemTrigger trigger : item.getTriggers()) {
			Date d = getLastDueTime(trigger, now);
			if (d != null && (due == null || d.after(due))) due = d;
		}
		boolean fire = item.isRunImmediately();
		// The due time is recorded before the running check below. A due time that arrives while
		// the item is still running is therefore dropped, not queued.
		if (due != null && !due.before(startTime) && !due.equals(handledDueTimes.get(item))) {
			handledDueTimes.put(item, due);
			fire = true;
		}
		// If the item is still running, runImmediately stays set, so a "run now" request is
		// carried out on the first pass after the current run ends.
		if (!fire || !runningItems.add(item))
			return;
		item.setRunImmediately(false);
		Thread worker = new Thread(() -> {
			try {
				body.run();
			} catch (Exception ex) {
				logger.error("Scheduled run failed: " + ex.getMessage(), ex);
			} finally {
				// Removed in finally so that a failed run does not block the item forever.
				runningItems.remove(item);
			}
		}, "TaskRunner-" + item);
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * The latest time at or before now at which the trigger falls due today, or null if it falls
	 * due at no time of today up to now.
	 */
	public static Date getLastDueTime(TaskItemTrigger trigger, Date now)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		if (trigger.getRunInterval() != null && !trigger.getRunInterval().isEmpty()
				&& !trigger.getRunInterval().contains(RunInterval.Daily)) {
			// Sunday = 1 ... Saturday = 64, as Calendar.SUNDAY = 1 ... SATURDAY = 7
			RunInterval today = RunInterval.getValue(1 << (cal.get(Calendar.DAY_OF_WEEK) - 1));
			if (!trigger.getRunInterval().contains(today))
				return null;
		}
		// Worked example: start 480 (8:00), repeat 15 minutes (step 900 s), now 9:07:30 (32850 s).
		// (32850 − 28800) / 900 = 4 whole steps, so the due time is 28800 + 3600 = 32400 s, which
		// is 9:00.
		int start = trigger.getStartTime() != null ? trigger.getStartTime() : 0;
		int end = trigger.getEndTime() != null ? trigger.getEndTime() : 24 * 60 - 1;
		long nowSeconds = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
		if (nowSeconds < start * 60L)
			return null;

		long dueSeconds = start * 60L;
		long step = 0;
		// Without a repeat interval the due time stays at startTime, and endTime has no effect. A
		// repeat unit that is neither Hours nor Minutes counts in seconds.
		if (trigger.getRepeatInterval() != null && trigger.getRepeatInterval() > 0) {
			RepeatUnit unit = trigger.getRepeatUnit() != null ? trigger.getRepeatUnit() : RepeatUnit.Minutes;
			step = trigger.getRepeatInterval() * (unit == RepeatUnit.Hours ? 3600L : unit == RepeatUnit.Minutes ? 60L : 1L);
		}
		if (step > 0) {
			// After endTime the result stays at the last step inside the window, which was already
			// handled, so nothing fires again until tomorrow.
			long last = Math.min(nowSeconds, end * 60L + 59);
			dueSeconds += (last - dueSeconds) / step * step;
		}
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.SECOND, (int) dueSeconds);
		return cal.getTime();
	}

	/**
	 * Runs the task's program (if any) in its working dir, writing its output to its log file, then
	 * copies the source dirs of each backup mapping to its target with rsync.
	 */
	private void runTask(TaskItem task, ELOFtpConfig config) throws Exception
	{
		if (logger.isInfoEnabled()) logger.info("Running scheduled task " + task.getName());
		PrintWriter logWriter = null;
		try {
			if (task.getLogFileName() != null && task.getLogFileName().length() > 0)
				logWriter = new PrintWriter(new FileWriter(task.getLogFileName(), true), true);

			if (task.getExeFileName() != null && task.getExeFileName().length() > 0) {
				ExecSettings es = new ExecSettings();
				// The program path is quoted so paths with spaces work. The arguments are appended
				// exactly as configured.
				String cmd = "\"" + task.getExeFileName() + "\"";
				if (task.getArguments() != null)
					cmd += " " + task.getArguments();
				es.setCmd(cmd);
				if (task.getWorkingDir() != null && task.getWorkingDir().length() > 0)
					es.setWorkingDirectory(new File(task.getWorkingDir()));
				es.setUseStringBuffers(false);
				if (logWriter != null) {
					es.setUseLogger(false);
					es.setWriter(logWriter);
				} else {
					es.setUseLogger(true);
					es.setLog(logger);
				}
				ExecResult res = ExecHelper.execCommand(es);
				// A non-zero exit code aborts the task, so the backup mappings below do not run.
				if (res.getExitCode() != 0)
					throw new Exception("Task " + task.getName() + " ended with exit code " + res.getExitCode());
			}

			for (BackupTargetMapping mapping : task.getBackupTargets())
				runBackup(mapping, config, logWriter);
		} finally {
			if (logWriter != null)
				logWriter.close();
			// The finish time is set even when the run failed.
			task.setLastFinishTime(new Date());
		}
	}

	private void runBackup(BackupTargetMapping mapping, ELOFtpConfig config, PrintWriter logWriter) throws Exception
	{
		BackupTarget target = config.getBackupTargets().getById(mapping.getBackupTargetId());
		// An unknown target id throws, which skips every later mapping of the task. A disabled
		// target is skipped without a message.
		if (target == null)
			throw new Exception("Unknown backup target " + mapping.getBackupTargetId());
		if (!target.isEnabled())
			return;

		RsyncSettings rs = new RsyncSettings();
		rs.setHostName(target.getServerURL());
		rs.setUserName(target.getUserName());
		rs.setLogWriter(logWriter);
		File keyFile = null;
		try {
			if (target.getPrivateKey() != null && target.getPrivateKey().length > 0) {
				// The key file is created readable and writable by the owner only before the key
				// is written into it, and it is deleted in the finally block.
				keyFile = Files.createTempFile("backupkey", null,
						PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))).toFile();
				Files.write(keyFile.toPath(), target.getPrivateKey());
				rs.setKeyFileName(keyFile.getPath());
				rs.setStrictHostKeyCheck(true);
			}
			RsyncWrapper rsync = new RsyncWrapper(rs);
			// source dirs are separated by ';' or '|'
			for (String srcDir : mapping.getSourceDirectories().split("[;|]")) {
				if (srcDir.trim().length() == 0)
					continue;
				if (logger.isInfoEnabled()) logger.info("Backup of " + srcDir.trim() + " to " + target.getAlias());
				rsync.syncDir(srcDir.trim(), mapping.getDestinationDirectory());
			}
		} finally {
			if (keyFile != null)
				keyFile.delete();
		}
	}
}
