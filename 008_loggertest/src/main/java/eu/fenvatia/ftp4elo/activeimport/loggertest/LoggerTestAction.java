/*
 * Writes one fixed test message per log level, each only when that level's flag is set on the
 * action and the logger has the level enabled, so a configured action can show which levels reach
 * the log.
 */
package eu.fenvatia.ftp4elo.activeimport.loggertest;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

public class LoggerTestAction extends ActionBase {
	@Override
	public void destroy() {
		
	}

	@Override
	public boolean execute(ImportDir iDir, ImportAction iAction) {
		boolean ret = true;
		initLogger(iDir);
		// Each flag defaults to false, so an action with no settings logs nothing.
		boolean debug = super.getBool(iAction, "debug", false);
		boolean info = super.getBool(iAction, "info", false);
		boolean error = super.getBool(iAction, "error", false);
		boolean warning = super.getBool(iAction, "warning", false);

		if(logger.isDebugEnabled() && debug) {
			logger.debug("LoggerTest sending DEBUG message");
		}
		if(logger.isInfoEnabled() && info) {
			logger.info("LoggerTest sending INFO message");
		}
		if(logger.isWarnEnabled() && warning) {
			logger.warn("LoggerTest sending WARN message");
		}
		if(logger.isErrorEnabled() && error) {
			logger.error("LoggerTest sending ERROR message");
		}
		// Always true: the action reports success whatever was logged.
		return ret;
	}
}
