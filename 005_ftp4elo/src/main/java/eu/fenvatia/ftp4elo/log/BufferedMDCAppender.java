package eu.fenvatia.ftp4elo.log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Writes only the events tagged with this instance's file id to a ".log" file next to the meta-xml
 * file, so concurrent imports on other threads do not mix into it.
 */
public class BufferedMDCAppender extends OutputStreamAppender<ILoggingEvent> 
{
    /* CONSTANTS */
    
    /** MDC Field for file id */
    public static final String FILEID_MDC = "fileid";
    /** MDC Field for meta-file name */
    public static final String METAFILE_MDC = "metafile";
    
    /* INSTANCE VARIABLES */
    
    /** File output stream */
    private FileOutputStream fos = null;
    /** Unique file id */
    private String id = null;
    /** Log file */
    private File logFile = null;
    /** Logged messages */
    private ArrayList<String> logMessages = new ArrayList<>();
    /** Flag indicating if the appender is already attached to the "ROOT" logger */
    private boolean appendedToRoot = false;
    
    /* METHODS */

    /**
     * Constructor
     * @param xmlFile meta-xml-file
     * @throws FileNotFoundException
     */
    public BufferedMDCAppender(File xmlFile) throws FileNotFoundException 
    {
        // For "a.xml" the log becomes "a.xml.log" in the same directory; an existing file is
        // deleted so each run starts empty.
        logFile = new File(xmlFile.getParentFile(), xmlFile.getName() +".log");
        if (logFile.isFile()) {
            logFile.delete();
        }
        this.fos = new FileOutputStream(logFile);
        
        this.id = UUID.randomUUID().toString();
        
        // The MDC is thread-local, so only events logged on the constructing thread carry this id
        // and reach append().
        MDC.put(FILEID_MDC, id);
        
        MDC.put(METAFILE_MDC, xmlFile.toString());
    }
    
    /**
     * Add and start the BufferedMDCAppender for the "ROOT" logger 
     */
    public void appendToRoot() 
    {
        // Encoder and context must be set and the encoder started before start(), otherwise the
        // appender refuses to start.
        LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
        
        PatternLayoutEncoder ple = new PatternLayoutEncoder();
        ple.setPattern("%d{HH:mm:ss.SSS} %-5level %-60(%thread %X{NDC} \\(%logger{0}.java:%L\\)) - %msg%n");
        ple.setContext(lc);
        ple.start();

        setEncoder(ple);
        setContext(lc);
        
        setOutputStream(fos);
        
        Logger logger = (Logger)LoggerFactory.getLogger("ROOT");
        
        // Attached before start(); events arriving in between are dropped by the not-yet-started
        // appender.
        logger.addAppender(this);
        this.appendedToRoot = true;

        start();
    }
    
    /**
     * Remove the appender
     */
    public void removeFromRoot() 
    {
        // Guard makes repeated calls harmless and skips loggers this instance was never added to.
        if (this.appendedToRoot) 
        {
            Logger logger = (Logger)LoggerFactory.getLogger("ROOT");
            
            logger.detachAppender(this);
            
            this.appendedToRoot = false;
        }
    }
    
    /**
     * Return the log file of this appender
     * @return Log file
     */
    public File getLogFile() 
    {
        return this.logFile;
    }

    /**
     * Append a log-entry
     */
    @Override
    protected void append(ILoggingEvent event) 
    {
        // only record the event, if it's marked for this file
        if (event.getMDCPropertyMap().containsKey(FILEID_MDC) &&
            this.id.equalsIgnoreCase(event.getMDCPropertyMap().get(FILEID_MDC)))
        {
            super.append(event);
            this.logMessages.add(event.getFormattedMessage());
        }
    }

    /**
     * Close the associated FileOutputStream and remove the appender from the root logger
     */
    public void close() 
    {
        // Each cleanup step swallows its own failure so the later steps still run; MDC removal
        // only affects the calling thread.
        try {
            logMessages.clear();
            try {
                MDC.remove(FILEID_MDC);
            }
            catch (Exception e) {
                
            }
            try {
                MDC.remove(METAFILE_MDC);
            }
            catch (Exception e) {
                
            }
            try {
                fos.close();   
            }
            catch (Exception e) {
                
            }
            // Throws if appendToRoot was never called, since no encoder is set then; the outer
            // catch hides this and removeFromRoot is skipped.
            encoder.stop();
            stop();
            removeFromRoot();
        }
        catch (Exception e) {
            
        }
    }
}
