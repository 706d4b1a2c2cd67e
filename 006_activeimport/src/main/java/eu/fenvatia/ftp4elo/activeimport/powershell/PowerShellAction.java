/*
 * Runs a PowerShell script as an import action for one import directory. `execute` reads the
 * script file or inline source, parameters, executable, wait time and temp folder from the action
 * settings. It builds a session configuration and an environment from the global variables and the
 * directory, then opens a jPowerShell session in that directory and logs how the run ended. Script
 * failures are only logged, so the method still returns true.
 */
package eu.fenvatia.ftp4elo.activeimport.powershell;

import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.jpowershell.PowerShellNotAvailableException;
import com.profesorfalken.jpowershell.PowerShellResponse;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.PathTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.TextUtils;

public class PowerShellAction extends ActionBase {

	/** Static method to trigger the import action from the command line. */
	public static void main(String[] args) {
		ImportDir importDir = ImportDir.fromArgs(args);
		ImportAction importAction = ImportAction.fromArgs(args);

		PowerShellAction action = new PowerShellAction();
		action.execute(importDir, importAction);
	}

	/***
	 * Sole constructor.
	 */
	public PowerShellAction() {
	}

	public void destroy() {
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		initLogger(importDir);

		String scriptFilename = action.getString("scriptfile");
		String scriptContents = action.getString("scriptsource");
		String scriptParams = action.getString("scriptparameters");
		String powershellExe = action.getString("powershellexe");
		String loggerPrefix = importDir.getLoggerName();

		// A maxwait of -1 means no wait was configured.
		int maxWait = getInteger(action, "maxwait", -1);
		String tempFolder = getString(action, "tempfolder", null);

		Map<String, String> psConfig = new HashMap<>();
		// A -1 is passed through unchanged. Any other value is treated as seconds and converted to
		// milliseconds, so 30 becomes "30000".
		if (maxWait == -1) {
			psConfig.put("maxWait", Integer.toString(maxWait));
		}
		else {
			psConfig.put("maxWait", Integer.toString(maxWait * 1000));
		}

		psConfig.put("workDir", importDir.getPath());

		Map<String, String> psEnv = ELOFtpGlobals.Environment.getCompiledVariables(true).toStringMap();
		// When the bundled modules folder exists, it is appended to an existing PSModulePath via
		// PathTools.joinPath, or used alone if PSModulePath is blank, so scripts can import those
		// modules.
		File psModPath = new File(ELOFtpGlobals.HomeDir, "bin/powerShell/modules");
		if (psModPath.isDirectory()) {
			String existingModPath = System.getenv("PSModulePath");

			if (TextUtils.isBlank(existingModPath)) {
				psEnv.put("PSModulePath", psModPath.toString());
			}
			else {
                psEnv.put("PSModulePath", PathTools.joinPath(existingModPath, psModPath.toString()));
			}
		}

		// The path is exported only when it is non-empty, while the alias is put unconditionally.
		if (importDir.getPath() != null && importDir.getPath().length() > 0) {
			psEnv.put("DDI.ImportDir.Path", importDir.getPath());
		}

		psEnv.put("DDI.ImportDir.Alias", importDir.getAlias());

		if (tempFolder != null)
			psConfig.put("tempFolder", tempFolder);

		// try-with-resources closes the session on every exit path, including the exceptions
		// caught below.
		try (PowerShell powerShell = PowerShell.openSession(powershellExe, new File(importDir.getPath()), psEnv, loggerPrefix)) {
			PowerShellResponse response = null;

			if (psConfig.size() > 0) {
				powerShell.configuration(psConfig);
			}

			powerShell.setEnvironment(psEnv);

			// A script file takes precedence over inline source, and parameters are passed as one
			// string only when non-blank.
			if (TextUtils.isBlank(scriptFilename) == false) {
				if (logger.isInfoEnabled()) {
					logger.info("Executing PowerShell script " + scriptFilename);
				}

				if (TextUtils.isBlank(scriptParams) == false) {
					response = powerShell.executeScript(scriptFilename, scriptParams);
				}
				else {
					response = powerShell.executeScript(scriptFilename);
				}
			}
			else if (TextUtils.isBlank(scriptContents) == false) {
				if (logger.isInfoEnabled()) {
					logger.info("Executing PowerShell script from config");
				}

				// The inline source from the configuration is fed to the session through a reader
				// over the string.
				try (BufferedReader reader = new BufferedReader(new StringReader(scriptContents))) {
					if (TextUtils.isBlank(scriptParams) == false) {
						response = powerShell.executeScript(reader, scriptParams);
					}
					else {
						response = powerShell.executeScript(reader);
					}
				}
			}
			else {
				// This IOException is caught by the generic handler below and only logged.
				throw new IOException("Unknown PowerShell script source. ScriptFile/ScriptContents are empty");
			}

			// A timeout is checked before the error flag. Exit code and output of a successful run
			// are logged only at info level.
			if (response.isTimeout()) {
				if (logger.isErrorEnabled()) {
					logger.error("Timeout running PowerShell script (" + maxWait + ")");
				}
			}
			else {
				if (response.isError()) {
					if (logger.isErrorEnabled()) {
						logger.error("Error running PowerShell script: " + response.getCommandOutput());
					}
				}
				else if (logger.isInfoEnabled()) {
					logger.info("Finished executing PowerShell script");

					if (response.getExitCode() != null) {
						logger.info("Exit-Code: " + response.getExitCode());
					}
					if (response.getCommandOutput() != null) {
						logger.info("Output: " + response.getCommandOutput());
					}
				}
			}
		}
		catch (PowerShellNotAvailableException psnaex) {
			if (logger.isErrorEnabled()) {
				logger.error("Cannot find PowerShell on system: ", psnaex);
			}
		}
		catch (Exception ex) {
			if (logger.isErrorEnabled()) {
				logger.error("Error executing PowerShell script: ", ex);
			}
		}

		return true;

	}

}
