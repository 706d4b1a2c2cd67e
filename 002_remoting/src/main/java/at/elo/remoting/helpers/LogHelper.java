package at.elo.remoting.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Hilfsklasse für Loggen. Muss unter anderem verwendet werden, um
 * die Standard-Konfiguration von Log4j zu überschreiben,
 * beispielsweise wenn zusätzliche Dateien ins Log geschrieben werden
 * sollen.
 * 
 */
public class LogHelper
{
	/**
	 * Legt ein Log4j-Konfigurations-File fest, welches Log4j verwenden
	 * soll.
	 * @param config
	 */
	public static void setLogConfigFile(File config)
	{
		// getContext(false) takes the context tied to the calling class loader; setting its config
		// location makes Log4j reconfigure from the given file.
		LoggerContext context = (LoggerContext)LogManager.getContext(false);
		context.setConfigLocation(config.toURI());
	}
	
	/**
	 * Liefert das aktuelle Log-Level. 
	 * @return
	 */
	public static Level getLogLevel()
	{
		return LogManager.getRootLogger().getLevel();
	}
	
	public static String getLogLevelString()
	{
		// Throws a NullPointerException if the root logger has no level.
		return LogManager.getRootLogger().getLevel().toString();
	}
	
	/**
	 * Setzt das aktuelle Log-Level. 
	 * @param level
	 */
	public static void setLogLevel(Level level)
	{
		// Changes only the root level; loggers with their own level keep it.
		Configurator.setRootLevel(level);
	}
	
	/**
	 * Liefert die Dateien des FileAppenders. (Nur wenn dieser
	 * konfiguriert ist.)
	 * @return
	 */
	public static String[] getLogFileNames()
	{
		final ArrayList<String> ret = new ArrayList<String>();
		
		// Only appenders of the active configuration are listed; an appender of another type, even
		// if it writes files, is not included.
		final LoggerContext ctx = (LoggerContext)LogManager.getContext(true);
		final Configuration config = ctx.getConfiguration();
		
		for(Map.Entry<String, Appender> entry : config.getAppenders().entrySet())
		{
			// Names are collected in map order; with no FileAppender configured the result is an
			// empty array, never null.
			if(entry.getValue() instanceof FileAppender)
			{
				final FileAppender rfa = (FileAppender)entry.getValue();
				ret.add(rfa.getFileName());
			}
		}
		return ret.toArray(new String[0]);
	}
}
