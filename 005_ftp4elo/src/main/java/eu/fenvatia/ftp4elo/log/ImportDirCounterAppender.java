/*
 * Counts ERROR and WARN logging events against one ImportDir and keeps, in that directory's error
 * and warning queues, a bounded backlog of distinct raw message texts; events at any other level
 * are ignored.
 */
package eu.fenvatia.ftp4elo.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

public class ImportDirCounterAppender extends AppenderBase<ILoggingEvent> 
{
    /* INSTANCE VARIABLES */
    
    /** Import-directory for which error-messages are to be counted */
    private ImportDir importDir;
    
    /* METHODS */

    /**
     * Constructor
     * @param importDirParam Import directory
     */
    public ImportDirCounterAppender(ImportDir importDirParam) 
    {
        this.importDir = importDirParam;
    }

    /**
     * Increment error / warning counter
     */
    @Override
    protected void append(ILoggingEvent event) 
    {
        if (event.getLevel() == Level.ERROR) 
        {
            // getMessage is the unformatted pattern, so calls differing only in their {} arguments
            // count as one queued message.
            String msg = event.getMessage();
            // A message already queued is not added again, but the counter below still increments,
            // so the count can exceed the queue size.
            if (!importDir.getErrorQueue().contains(msg)) 
            {
                // At MAX_ERROR_BACKLOG entries the head is removed before adding, so this appender
                // never grows the queue past the limit.
                if (importDir.getErrorQueue().size() >= ELOFtpGlobals.MAX_ERROR_BACKLOG) {
                    importDir.getErrorQueue().poll();
                }
                importDir.getErrorQueue().add(msg);
            }
            importDir.incErrorCount();
        }
        else if (event.getLevel() == Level.WARN) 
        {
            String msg = event.getMessage();
            if (!importDir.getWarnQueue().contains(msg)) 
            {
                if (importDir.getWarnQueue().size() >= ELOFtpGlobals.MAX_ERROR_BACKLOG) {
                    importDir.getWarnQueue().poll();
                }
                importDir.getWarnQueue().add(msg);
            }
            importDir.incWarnCount();
        }
    }
}
