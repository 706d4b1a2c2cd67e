/*
 * Handler that ignores every item, leaving the context untouched.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

public class EWSMailDownloaderHandlerNoopImpl implements EWSMailDownloaderHandler {

    @Override
    public void handleItem(EWSMailDownloaderContext ctx) {
        
    }

}
