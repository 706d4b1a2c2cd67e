/*
 * Import action whose execute does no work and returns true for any directory and action.
 */
package eu.fenvatia.ftp4elo.activeimport.scripting;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

public class ScriptAction extends ActionBase {
		
	/** Sole constructor.
	 * 
	 */
	public ScriptAction() {
	}

	public void destroy() {
	}
		
	@Override public boolean execute(ImportDir importDir, ImportAction action) {
		boolean ret=true;
		

		return ret;
	}

}
