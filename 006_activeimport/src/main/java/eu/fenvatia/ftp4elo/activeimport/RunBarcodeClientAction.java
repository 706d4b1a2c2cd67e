/*
 * Only initializes the logger for the import directory and returns false; destroy does nothing.
 */
package eu.fenvatia.ftp4elo.activeimport;

public class RunBarcodeClientAction extends ActionBase {
  @Override
  public boolean execute(ImportDir importDir, ImportAction action) {
    this.initLogger(importDir);
    boolean ret= false;
    
    
    return ret;
  } // execute

  public void destroy() { }
} // RunBarcodeClientAction
