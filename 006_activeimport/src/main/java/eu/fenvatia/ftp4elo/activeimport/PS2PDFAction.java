/*
 * Converts PostScript files in the import directory to PDF through a GhostscriptWrapper built on a
 * fresh GhostscriptSettings. It applies the outputdir, createsinglefiles and usepdfabmode
 * parameters and always returns true.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.elo.easyapi.postscript.GhostscriptSettings;
import eu.fenvatia.elo.easyapi.postscript.GhostscriptWrapper;

import java.io.File;

@FileBasedAction
public class PS2PDFAction extends ActionBase {
  public void destroy() { }
  
  @Override
  public boolean execute(ImportDir importDir, ImportAction action) {
    this.initLogger(importDir);
    boolean ret= true;
    GhostscriptSettings settings= new GhostscriptSettings();
    GhostscriptWrapper wrapper= new GhostscriptWrapper(settings);
    String outputDir= action.getString("outputdir");
    String ssingleFiles= action.getString("createsinglefiles");
    String susePDFABMode= action.getString("usepdfabmode");

    if ((outputDir != null) && (outputDir.length() > 0)) {
      settings.setOutputDir(outputDir);
    } // if OutputDir
    
    if ((ssingleFiles != null) && (ssingleFiles.length() > 0)) {
      // "1" or "true", in any case, turns the option on; any other non-empty value turns it off,
      // and a missing or empty value keeps the settings' default.
      if ((ssingleFiles.compareToIgnoreCase("1") == 0) || (ssingleFiles.compareToIgnoreCase("true") == 0))
        settings.setCreateSingleFiles(true);
      else
        settings.setCreateSingleFiles(false);
    } // if ssingleFile
    
    if ((susePDFABMode != null) && (susePDFABMode.length() > 0)) {
      if ((susePDFABMode.compareToIgnoreCase("1") == 0) || (susePDFABMode.compareToIgnoreCase("true") == 0))
        settings.setUsePDFABMode(true);
      else
        settings.setUsePDFABMode(false);
    } // if susePDFABMode    
    
    settings.setLog(logger);
    settings.refreshCommands();
    
    File dir= new File(importDir.getPath());
    
    // The file pattern is fixed to .ps and .gs files, and no extensions parameter is read here.
    wrapper.convertToPDF(dir, true, "*.ps|*.gs");
    
    return ret;
  } // execute
} // PS2PDFAction
