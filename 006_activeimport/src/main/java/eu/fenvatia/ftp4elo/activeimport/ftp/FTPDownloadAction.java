package eu.fenvatia.ftp4elo.activeimport.ftp;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.util.Date;

/**
 * Action which downloads files via an FTP/FTPS Connection. All files inside a specified directory (and the following directories when in recursive mode) can be downloaded.
 */
public class FTPDownloadAction extends ActionBase {

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		initLogger(importDir);
		boolean ret = true;

		FTPDownloadConfig downloadConfig = FTPDownloadConfig.fromImportAction(action);
		String loggerPrefix = importDir.getLoggerName();

		// The helper connects and logs in inside its constructor. try-with-resources logs out and
		// disconnects even after a download error.
		try (FTPClientHelper clientHelper = new FTPClientHelper(downloadConfig, loggerPrefix)) {
			clientHelper.downloadFolder(importDir.getPath());
			if (logger.isInfoEnabled()) logger.info("Finishing action at " + new Date());
		}
		catch (Exception ex) {
			if (logger.isErrorEnabled()) logger.error("Error connecting to FTP Server: ", ex);
		}

		return ret;
	}

	public void destroy() {
			/* Nothing to do */
	}

	/**
	 * Runs the action from command-line arguments; the "path" parameter sets the local target
	 * directory.
	 */
	public static void main(String[] args) {
		ImportAction action = ImportAction.fromArgs(args);
		ImportDir dir = new ImportDir();

		if (action.hasParameter("path")) dir.setPath(action.getString("path"));

		FTPDownloadAction da = new FTPDownloadAction();

		da.execute(dir, action);
	}
}
