/*
 * Runs rsync once per call for a single source directory through ExecHelper, building the command
 * line from an RsyncSettings object. syncDir rejects empty paths and prefixes the destination with
 * host and user. It then assembles short flags and long options, chooses where output goes, and
 * runs the command. Any non-zero exit code becomes an exception.
 */
package eu.fenvatia.ftp4elo.activeimport.backup;

import eu.fenvatia.ftp4elo.activeimport.ExecHelper;
import eu.fenvatia.ftp4elo.activeimport.ExecResult;
import eu.fenvatia.ftp4elo.activeimport.ExecSettings;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.FileWriter;
import java.io.PrintWriter;

public class RsyncWrapper
{
	private final RsyncSettings settings;
	
	public RsyncWrapper(RsyncSettings settings) {
		this.settings = settings;
	}
	
	public void syncDir(String srcDir, String remoteDir) throws Exception
	{
		if (ExpressionUtils.isEmptyString(srcDir))
			throw new IllegalArgumentException("Source directory is empty");
		if (ExpressionUtils.isEmptyString(remoteDir))
			throw new IllegalArgumentException("Destination directory is empty");
		
		String args = "";
		String others = "";
		boolean closeLogATExit = true;
		
		// The host is applied before the user, so the result reads user@host:dir, e.g. u@h:/data.
		if (!ExpressionUtils.isEmptyString(settings.getHostName()))
			remoteDir = settings.getHostName() + ":" + remoteDir;
		
		if (!ExpressionUtils.isEmptyString(settings.getUserName()))
			remoteDir = settings.getUserName() + "@" + remoteDir;

		if (settings.isCompress())
			args += "z";
		
		if (settings.isVerbose())
			args += "v";
	
		if (settings.isArchive())
			args += "a";

		if (!ExpressionUtils.isEmptyString(settings.getKeyFileName()))
		{
			others += " -e \"ssh -i " + CygwinTools.cygwinEncodeDir(settings.getKeyFileName());
			
			if (!settings.isStrictHostKeyCheck())
				others += " -o StrictHostKeyChecking=no";
			
			others += "\"";
		}
		
		if (settings.isDeleteRemote())
			others += " --delete";
		
		if (!ExpressionUtils.isEmptyString(settings.getExclude()))
			others += " --exclude=" + settings.getExclude();

		// Example with all three flags, a key file, delete and the default exclude: args ends up
		// as -zva -e "ssh -i /cygdrive/C/k" --delete --exclude=$RECYCLE.BIN/, followed by the two
		// quoted paths.
		if (!ExpressionUtils.isEmptyString(args))
			args = "-" + args;
		
		args += " " + others;
		// trim removes the leading space left when there are no short flags or no other options.
		args = args.trim();
		
		// Only the source path is Cygwin-encoded. The destination is quoted as given.
		args = args + " \"" + CygwinTools.cygwinEncodeDir(srcDir) + "\"";
		args = args + " \"" + remoteDir + "\"";
		
		ExecSettings et = new ExecSettings();
		PrintWriter logWriter = null;

		try
		{		
			
			if (ExpressionUtils.isEmptyString(settings.getBinPath()))
				args = "rsync " + args;
			else
				args = settings.getBinPath() + " " + args;
			
			// A log file wins over a supplied writer. The file writer auto-flushes and is closed
			// in finally, while a supplied writer stays open for its owner. Without either, output
			// goes to the logger.
			if (!ExpressionUtils.isEmptyString(settings.getLogFileName()))
			{
				et.setUseLogger(false);
				logWriter = new PrintWriter(new FileWriter(settings.getLogFileName(),settings.isAppendToLog()),true);
				et.setWriter(logWriter);
				closeLogATExit = true;
			}
			else if (settings.getLogWriter() != null)
			{
				logWriter = settings.getLogWriter();
				et.setWriter(logWriter);
				closeLogATExit = false;
			}
			else
				et.setUseLogger(true);
			

			et.setUseStringBuffers(false);
			et.setCmd(args);
			
			ExecResult res = ExecHelper.execCommand(et);
			if (res.getExitCode()!=0)
				throw new Exception("Rsync unexpected exit code " + res.getExitCode());
		}
		finally
		{
			if (logWriter!=null && closeLogATExit)
				logWriter.close();
		}
	}
}
