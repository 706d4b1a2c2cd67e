/*
 * Checks that the SF_INSTALL_DIR environment variable names an existing directory holding both
 * System\bin\MatchingDBImporter.exe and SFControl.exe, logging an error for whichever check fails.
 */
package eu.fenvatia.ftp4elo.activeimport.dxii;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DXIISyncAction extends ActionBase {
	protected Logger logger = LoggerFactory.getLogger(DXIISyncAction.class);
		
	public void destroy() {
		
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		boolean ret = false;
		String sSFInstallDir = System.getenv("SF_INSTALL_DIR");
		if (sSFInstallDir == null || sSFInstallDir.length() <= 0) {
			logger.error("Environment variable SF_INSTALL_DIR not set");
		} else {
			File dfInstall = new File(sSFInstallDir);
			if (dfInstall.isDirectory()) {
				// The relative paths use backslash separators, matching a Windows install layout
				// under the install directory.
				File fImport = new File(dfInstall,"System\\bin\\MatchingDBImporter.exe");
				File fControl = new File(dfInstall,"System\\bin\\SFControl.exe");
				if (!fImport.isFile() || !fControl.isFile()) {
					logger.error("Cannot find MatchingDBImporter.exe/SFControl.exe");
				}
			} else {
				logger.error("Install directory " + dfInstall.getPath() + " not found");
			}
		}
		return ret;
	}

}
