/*
 * Builds and inspects logback loggers through the SLF4J-bound LoggerContext. createLoggerFor
 * attaches a file, daily rolling or console appender with a fixed pattern to a named logger at
 * INFO level. configure loads a Joran XML file into the shared context and then restarts every
 * rolling file appender it finds. getAppenderFiles and getRootLogFile walk each logger's own
 * appenders to report the files they write to. Every method casts SLF4J objects to logback
 * classes, so logback must be the active SLF4J binding or the casts throw ClassCastException.
 */
package eu.fenvatia.ftp4elo.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

public class LogbackHelper 
{
    /* CONSTANTS */
    
    public static final String DEFAULT_PATTERN_LAYOUT = "%d{HH:mm:ss.SSS} %-5level %-60(%thread %X{NDC} \\(%logger{0}.java:%L\\)) - %msg%n";
    
    /* CLASS METHODS */
    
    /**
     * Create a new Logger with a rolling file appender
     * @param loggerName Logger name
     * @param file File name
     * @return Logger
     */
    public static Logger createLoggerFor(String loggerName, String file) 
    {
        // Defaults to a daily rolling file and a non-additive logger.
        return createLoggerFor(loggerName, file, AppenderType.RollingFile, false);
    }
    
    /**
     * Create a new Logger
     * @param loggerName Logger name
     * @param file File name
     * @param appenderType Appender type
     * @return Logger
     */
    public static Logger createLoggerFor(String loggerName, String file, AppenderType appenderType) 
    {
        // Non-additive: events reach only this logger's own appender, not the root logger's
        // appenders.
        return createLoggerFor(loggerName, file, appenderType, false);
    }
    
    /**
     * Create a new Logger
     * @param loggerName Logger name
     * @param file File name
     * @param appenderType Appender type
     * @param additive additive logger
     * @return Logger
     */
    public static Logger createLoggerFor(String loggerName, String file, AppenderType appenderType, boolean additive) 
    {
        LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder ple = null;
        // The last dot-separated segment names the file appender, e.g. "eu.fenvatia.Import" gives
        // FILEIMPORT below.
        String[] parts = loggerName.split("\\.");
        
        String patternLayout = null;
        
        patternLayout = DEFAULT_PATTERN_LAYOUT;      
        
        // The console branch builds its own LayoutWrappingEncoder, so the pattern encoder is only
        // made for file-based appenders.
        if (appenderType != AppenderType.Console) 
        {
            ple = new PatternLayoutEncoder();
            ple.setPattern(patternLayout);
            ple.setContext(lc);
            ple.start();
        }
              
        OutputStreamAppender<ILoggingEvent> fileAppender = null;
        
        if (appenderType == AppenderType.RollingFile) 
        {
            RollingFileAppender<ILoggingEvent> ra = new RollingFileAppender<ILoggingEvent>(); 
            // Daily rollover keeping 30 archives; with file "logs/app" the active file is logs/app
            // and archives follow logs/app-%d{yyyy-MM-dd}.log.
            TimeBasedRollingPolicy<Object> rp = new TimeBasedRollingPolicy<Object>();
            rp.setContext(lc);
            // The policy takes the active file name from its parent appender when rolling over, so
            // the link must be set before start.
            rp.setParent(ra);
            rp.setMaxHistory(30);
            rp.setFileNamePattern(file +"-%d{yyyy-MM-dd}.log");
            rp.start();          
            ra.setContext(lc);
            ra.setRollingPolicy(rp);

            fileAppender = ra;
        }
        else if (appenderType == AppenderType.File) 
        {
            fileAppender = new FileAppender<ILoggingEvent>();
            fileAppender.setContext(lc);
        }
        else if (appenderType == AppenderType.Console) 
        {
            // Every console logger gets a new appender instance under the same fixed name
            // "console".
            fileAppender = new ConsoleAppender<ILoggingEvent>();
            fileAppender.setName("console");
            fileAppender.setContext(lc);            
            
            PatternLayout pattern = new PatternLayout();
            pattern.setContext(lc);
            pattern.setPattern(patternLayout);
            pattern.start();
            
            LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<ILoggingEvent>();
            encoder.setContext(lc);
            encoder.setCharset(Charset.forName("utf-8"));
            encoder.setLayout(pattern);
            encoder.start();
            fileAppender.setEncoder(encoder);
        }

        // set the appender file if required
        if (fileAppender instanceof FileAppender) 
        {
            String appenderName = "FILE"+ parts[parts.length -1].toUpperCase();
            fileAppender.setName(appenderName);
            ((FileAppender<ILoggingEvent>)fileAppender).setAppend(true);
            ((FileAppender<ILoggingEvent>)fileAppender).setFile(file);
            fileAppender.setEncoder(ple);  
        }
        
        // appenderType must be one of the three values, since any other leaves fileAppender null
        // here.
        fileAppender.start();

        Logger logger = (Logger)LoggerFactory.getLogger(loggerName);
        // Each call creates and attaches a new appender, even when the logger already has one.
        logger.addAppender(fileAppender);
        // INFO is set explicitly and overrides any level the logger had from configuration.
        logger.setLevel(Level.INFO);
        // if additive, the logger uses the root appenders plus its own
        logger.setAdditive(additive); 
        
        return logger;
    }
    
    /**
     * Configure logback with the given file
     * @param configFile Configuration file
     * @throws JoranException
     * @throws IOException
     */
    public static void configure(File configFile) throws JoranException, IOException 
    {
        // Resetting discards all appenders and levels set up earlier, including loggers made by
        // createLoggerFor.
        configure(configFile, true);
    }
    
    /**
     * Configure logback with the given file
     * @param configFile Configuration file
     * @param resetContext Reset context 
     * @throws JoranException
     * @throws IOException
     */
    public static void configure(File configFile, boolean resetContext) throws JoranException, IOException 
    {
        // A missing path or a directory leaves the current configuration untouched and raises no
        // error.
        if (configFile.isFile()) 
        {
            LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
            
            JoranConfigurator configurator = new JoranConfigurator();

            try (InputStream configStream = new FileInputStream(configFile)) 
            { 
                configurator.setContext(loggerContext);
                
                // Without a reset the file's settings are merged into the loggers that already
                // exist.
                if (resetContext) {
                    loggerContext.stop();
                    loggerContext.reset();
                }
                
                configurator.doConfigure(configFile);
                
                // The context needs restarting after the stop above, since reset leaves it
                // stopped.
                if (!loggerContext.isStarted()) {
                    loggerContext.start();
                }
                
                // Each RollingFileAppender found is stopped if running, bound again to this
                // context and its policy, and restarted with its policy started first, because the
                // appender needs a started policy.
                for (Logger logger : loggerContext.getLoggerList()) 
                {
                    Iterator<Appender<ILoggingEvent>> appenders = logger.iteratorForAppenders();
                    
                    while (appenders.hasNext()) 
                    {
                        Appender<ILoggingEvent> appender = appenders.next();
                        
                        if (appender instanceof RollingFileAppender) 
                        {
                            RollingFileAppender<?> rfa = (RollingFileAppender<?>)appender;
                            if (rfa.isStarted()) 
                            {
                                rfa.stop();
                                rfa.getRollingPolicy().stop();
                                // For a TimeBasedRollingPolicy logback uses the same object as
                                // both the rolling and the triggering policy, so this repeats the
                                // stop on it.
                                rfa.getTriggeringPolicy().stop();
                            }
                            rfa.setContext(loggerContext);
                            rfa.getRollingPolicy().setParent(rfa);
                            if (rfa.getRollingPolicy() instanceof TimeBasedRollingPolicy) {
                                ((TimeBasedRollingPolicy<?>)rfa.getRollingPolicy()).setParent(rfa);
                                ((TimeBasedRollingPolicy<?>)rfa.getRollingPolicy()).setContext(loggerContext);
                            }                            
                            rfa.getRollingPolicy().start();
                            rfa.start();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Iterate over all loggers and return its appender-files
     * @return Map of logger-name (upper case) => File
     */
    public static HashMap<String, File> getAppenderFiles() 
    {
        // Only appenders attached directly to a logger are seen, so loggers that merely inherit
        // root's appenders are not listed.
        HashMap<String, File> ret = new HashMap<>();
        FileAppender<?> fileAppender = null;
        Appender<ILoggingEvent> appender;
        LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
        
        for (Logger logger : context.getLoggerList()) 
        {
            String loggerName = logger.getName();
            
            Iterator<Appender<ILoggingEvent>> appenders = logger.iteratorForAppenders();
            
            while (appenders.hasNext()) 
            {
                appender = appenders.next();
                
                // Covers rolling file appenders as well, since they are FileAppenders.
                if (appender instanceof FileAppender) 
                {
                    fileAppender = (FileAppender<?>)appender;
                    if (fileAppender.getFile() != null) 
                    {
                        // Keys are upper-cased, so logger names that differ only in case overwrite
                        // each other.
                        ret.put(loggerName.toUpperCase(), new File(fileAppender.getFile()));
                        // Only the first file appender with a file is recorded for each logger.
                        break; 
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Return the Logger for the given class-name 
     * @param loggerName Name of the class/logger
     * @return Logger
     */
    public static Logger getLogger(String loggerName) 
    {
        // Logback creates the logger if it does not exist yet.
        return (Logger)LoggerFactory.getLogger(loggerName);
    }

    /**
     * Return the file attached to the ROOT-logger
     * @return Log file (or <i>null</i>)
     */
    public static File getRootLogFile() 
    {
        HashMap<String, File> files = getAppenderFiles();
        
        File clientLogFile = null;
        // Logback names the root logger "ROOT", so the upper-cased key matches it; the result is
        // null when root has no file appender.
        if (files.containsKey("ROOT")) {
            clientLogFile = files.get("ROOT");
        }
        
        return clientLogFile;
    }
}
