/*
 * Callback that receives one download context and may change its flags.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import javax.script.ScriptException;

public interface EWSMailDownloaderHandler
{
    
   public void handleItem (EWSMailDownloaderContext context) throws NoSuchMethodException, ScriptException;

}
