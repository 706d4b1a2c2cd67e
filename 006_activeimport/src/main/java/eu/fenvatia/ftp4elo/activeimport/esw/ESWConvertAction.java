/*
 * Converts ESW files in an import directory into XML metadata files placed next to them. execute
 * lists the .es8 and .esw files and skips any that checkExclusiveAccess reports as locked, so a
 * later run can take them. It converts the rest with ESWConverter and deletes each source only
 * after its XML is saved. A file that fails is renamed with .err appended. destroy sets a flag
 * that execute checks before each file, so a run stops between files.
 */
package eu.fenvatia.ftp4elo.activeimport.esw;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Konvertiert eine ESW-Datei in eine XML Datei 
 */
@FileBasedAction
public class ESWConvertAction extends ActionBase {

	/** SLF4J Logger Instanz */
	protected Logger logger = LoggerFactory.getLogger(ESWConvertAction.class);	
	
	private boolean shutdownFlag = false;
		
	public void destroy() {
		shutdownFlag = true;
	}

    @Override
    public boolean execute(ImportDir importDir, ImportAction action) {
    	
        boolean ret = true;
        try {
        	File dir = new File(importDir.getPath());
        	File[] fileArray = dir.listFiles(new ExtensionFilter(new String[] {"*.es8", "*.esw"}, true));
        	// listFiles returns null when the path is not a readable directory; the loop then
        	// throws, and the outer catch only logs it.
        	for (File eswFile : fileArray) {
        		if (shutdownFlag) {
        			return ret;
        		}
        		else {
        			try {
        				if (!checkExclusiveAccess(eswFile)) {
        			    	logger.info("ESW file is currently locked: " + eswFile.getName());
        				}
        				else {
            		    	logger.info("Processing ESW file " + eswFile.getName());
            		    	String fn = eswFile.getName();
            		    	if (fn.contains(".")) {
            		    		// Only the last extension is replaced, so a.b.esw becomes a.b.xml.
            		    		fn = fn.substring(0, fn.lastIndexOf(".")) + ".xml";
            		    	}
            		    	File xmlFile = new File(eswFile.getParentFile(), fn);
            		    	XMLMetaDocument metaDoc = ESWConverter.convertToXMLDocument(eswFile);
            		    	metaDoc.saveTo(xmlFile);
            		    	eswFile.delete();
        				}
        			}
        			catch(Exception ex) {
        		    	logger.error("Error while processing ESW file " + eswFile.getName() + ": ", ex);
            		    File errFile = new File(eswFile.getParentFile(), eswFile.getName() + ".err");
            		    eswFile.renameTo(errFile);        				
        			}
        		}
        	}
        }
        catch(Exception ex) {
        	logger.error("ESWConvertAction::execute() error occured: ", ex);
        }
        // Returns true in every case, failures included.
        return ret;
    }

    
}
