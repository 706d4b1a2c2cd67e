/*
 * Carries the options that RsyncWrapper turns into an rsync command line, plus where its output
 * goes.
 */
package eu.fenvatia.ftp4elo.activeimport.backup;

import java.io.PrintWriter;

public class RsyncSettings
{
	/**
	 * archive, compress and verbose each add a short flag (a, z and v). All three are on by
	 * default.
	 */
	private boolean archive=true;
	private boolean compress=true;
	private boolean verbose=true;
	/**
	 * An empty value makes the command start with plain rsync.
	 */
	private String binPath;
	/**
	 * Passed as --exclude. An empty value drops the option.
	 */
	private String exclude = "$RECYCLE.BIN/";
	/**
	 * Matters only when a key file is set: false adds -o StrictHostKeyChecking=no to the ssh
	 * command.
	 */
	private boolean strictHostKeyCheck = true;
	/**
	 * true adds --delete to the command.
	 */
	private boolean deleteRemote;
	private String userName;
	private String hostName;
	/**
	 * When set, the command gets -e "ssh -i <path>", with the path Cygwin-encoded.
	 */
	private String keyFileName;
	/**
	 * Takes precedence over logWriter. The wrapper opens a file writer for it, appending when
	 * appendToLog is true, and closes it afterwards.
	 */
	private String logFileName;
	private boolean appendToLog=false;
	/**
	 * Used only when no log file is named. The wrapper never closes this writer.
	 */
	private PrintWriter logWriter;

	public boolean isArchive()
	{
		return archive;
	}

	public void setArchive(boolean archive)
	{
		this.archive = archive;
	}

	public boolean isCompress()
	{
		return compress;
	}

	public void setCompress(boolean compress)
	{
		this.compress = compress;
	}

	public boolean isVerbose()
	{
		return verbose;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	public String getExclude()
	{
		return exclude;
	}

	public void setExclude(String exclude)
	{
		this.exclude = exclude;
	}

	public boolean isStrictHostKeyCheck()
	{
		return strictHostKeyCheck;
	}

	public void setStrictHostKeyCheck(boolean strictHostKeyCheck)
	{
		this.strictHostKeyCheck = strictHostKeyCheck;
	}

	public String getBinPath()
	{
		return binPath;
	}

	public void setBinPath(String binPath)
	{
		this.binPath = binPath;
	}

	public boolean isDeleteRemote()
	{
		return deleteRemote;
	}

	public void setDeleteRemote(boolean deleteRemote)
	{
		this.deleteRemote = deleteRemote;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getKeyFileName()
	{
		return keyFileName;
	}

	public void setKeyFileName(String keyFileName)
	{
		this.keyFileName = keyFileName;
	}

	public String getLogFileName()
	{
		return logFileName;
	}

	public void setLogFileName(String logFileName)
	{
		this.logFileName = logFileName;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public boolean isAppendToLog()
	{
		return appendToLog;
	}

	public void setAppendToLog(boolean appendToLog)
	{
		this.appendToLog = appendToLog;
	}

	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter logWriter)
	{
		this.logWriter = logWriter;
	}
}
