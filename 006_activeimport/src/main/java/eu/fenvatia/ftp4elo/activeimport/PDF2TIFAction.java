/*
 * Converts files in the import directory to TIF through Ghostscript, reading the optional
 * parameters delete, extensions and gsbinpath, and always returns true.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.elo.easyapi.postscript.GhostscriptSettings;
import eu.fenvatia.elo.easyapi.postscript.GhostscriptWrapper;

import java.io.File;

@FileBasedAction
public class PDF2TIFAction extends ActionBase {
	public void destroy() {
	}

	@Override
	public boolean execute(ImportDir id, ImportAction ia) { 
		this.initLogger(id);
		boolean ret = true;

		boolean deleteFiles= false;
		String extensions= "";
		
		if (ia.hasParameter("delete"))
			deleteFiles= Boolean.parseBoolean(ia.getString("delete"));
			
		if (ia.hasParameter("extensions"))
			extensions= ia.getString("extensions");
		
		// gsbinpath is written into a static field, so the path stays in effect for later
		// Ghostscript use in the same process.
		if (ia.hasParameter("gsbinpath"))
			GhostscriptSettings.GHOSTSCRIPT_PATH= ia.getString("gsbinpath");
		
		if ((extensions==null) || extensions.isEmpty())
			extensions= "*.pdf";
		
		GhostscriptWrapper wrapper= GhostscriptWrapper.newInstance();
		
        File dir= new File(id.getPath());
        
        wrapper.convertToTIF(dir, deleteFiles, extensions);
		
		return ret;
	} // Execute
} // PDF2TIFAction
