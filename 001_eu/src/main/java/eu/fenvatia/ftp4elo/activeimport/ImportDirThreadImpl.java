/*
 * Runs the actions of one import directory on its own thread, either on a fixed interval or on
 * demand. run waits on a shared lock for up to the interval, then runs every enabled action in
 * order through runActions; runNow and shutdown wake that wait early. runActions also records
 * start and finish times, running state and error messages on the import dir, and it can be called
 * without the thread.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;

import java.util.Date;

import org.slf4j.Logger;

public class ImportDirThreadImpl extends Thread implements ImportDirThread
{
	protected	Logger	logger = null;
	private Object waitHandle = new Object();
	private final Object syncHandle = new Object();
	private	ImportDir	importDir = null;
	private	boolean		shutdownFlag = false;
	private	boolean		busy = false;

	private Date startDate = null;
	private Date endDate = null;

	private boolean		isRunning = false;

	public ImportDirThreadImpl(ImportDir importDir)
	{

		String threadLoggerName = importDir.getThreadLoggerName();
		this.importDir = importDir;
		this.logger = importDir.getLogger();

		if ((importDir.getAlias() != null) && (importDir.getAlias().length() > 0))
		{
			try
			{
				// The thread is renamed to the logger name only when the alias is non-empty;
				// otherwise it keeps its default name.
				setName(threadLoggerName);
			} catch (Exception ex)
			{
				logger.error("Cannot set name for import dir thread, import dir alias:  " + importDir.getAlias() + ": ", ex);
			}
		}
	}

	public ImportDir getImportDir()
	{
		return importDir;
	}

	@Override
	public void run()
	{
		isRunning = true;
		startDate = new java.util.Date();

		while (true)
		{
			// wait for event or set or interval to roll out
			synchronized (syncHandle)
			{
				try
				{
					// The interval is in seconds, so 60 waits up to 60000 ms and 0 waits until
					// notified. The lock stays held while the actions run, so runNow or shutdown
					// called from another thread blocks until the cycle ends and this wait
					// releases the lock.
					syncHandle.wait(importDir.getInterval() * 1000);
					if (shutdownFlag)
					{
						break;
					}
					busy = true;
					runActions(importDir);
					if (logger.isDebugEnabled()) {
						logger.debug("ImportDirThread::run() cycling");
					}
				} catch (InterruptedException ie)
				{
					if (logger.isErrorEnabled()) {
						logger.error("Shutdown detected");
					}
					break;
				} catch (Exception ex)
				{
					if (logger.isErrorEnabled()) {
						logger.error("ImportDirThread::run() error occured: ", ex);
					}

					// A failed cycle is logged and the loop goes on to the next wait unless
					// shutdown was requested.
					if (shutdownFlag)
					{
						break;
					}
				} finally
				{
					// This runs on every exit path, including the shutdown break, so the finish
					// time is also updated when stopping.
					busy = false;
					importDir.setLastFinishTime(new java.util.Date());
				}
			}
		}

		endDate = new java.util.Date();
		isRunning = false;
	}

	public boolean isBusy()
	{
		return busy;
	}

	public void runNow()
	{
		synchronized (syncHandle)
		{
			syncHandle.notify();
		}
	}

	public void shutdown()
	{
		// terminate this thread if the service is shutdown
		shutdownFlag = true;

		// If run has not started yet, no notify is sent; the flag is still seen once the first
		// wait returns.
		if (isRunning)
		{
			synchronized (syncHandle)
			{
				syncHandle.notify();
			}
		}
	}

	public static void runActions(ImportDir importDir) throws Exception
	{
		try
		{
			importDir.resetCounters(true);
			importDir.setRunning(true);
			importDir.setLastStartTime(new java.util.Date());
			// Actions run in list order, and the first exception skips the remaining actions for
			// this cycle.
			for (ImportAction action : importDir.actions())
			{
				if (!action.isEnabled())
				{
					continue;
				}

				Action actionObj = importDir.getActionInstance(action);
				actionObj.setLogger(importDir.getLogger());
				actionObj.execute(importDir, action);
			}
		} catch (Exception ex)
		{
			importDir.incErrorCount();

			String msg = ex.getMessage();
			// A null or empty message is counted but not queued. A message already in the queue is
			// not added again, and when the queue already holds MAX_ERROR_BACKLOG entries its head
			// is polled off first.
			if ((msg != null) && (msg.length() > 0))
			{
				boolean exists = importDir.getErrorQueue().contains(ex.getMessage());

				if (!exists)
				{
					if (importDir.getErrorQueue().size() >= ELOFtpGlobals.MAX_ERROR_BACKLOG)
					{
						importDir.getErrorQueue().poll();
					}

					importDir.getErrorQueue().add(ex.getMessage());
				}
			}

			// The exception is rethrown so that run logs it.
			throw ex;
		} finally
		{
			importDir.setRunning(false);
			importDir.setLastFinishTime(new java.util.Date());
		}
	}
}
