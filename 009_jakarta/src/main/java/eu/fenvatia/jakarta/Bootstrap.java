package eu.fenvatia.jakarta;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;

/**
 * The main class for launching the daemon.
 */
public final class Bootstrap
{
    private static FileOutputStream         m_debugOutput   = null;
    
    private static Object                   m_singleton      = null;
    private static final Object             m_lock           = new Object();
    private static boolean                  m_shutdown       = false;
    private static Method                   m_startMethod    = null;
    private static Method                   m_stopMethod     = null; 
        
    private static ClassLoader loadJARs(File parentDir) throws Exception
    {
        ArrayList<URL>              listURLs    = new ArrayList<URL>();
        File[]                      fileArray   = parentDir.listFiles();
        
        // listFiles() returns null when parentDir is missing or is not a directory, which makes
        // this loop throw.
        for (int i=0; i < fileArray.length; i++)
        {
            // filter out every file which ends not with .jar
            if (fileArray[i].getName().endsWith(".jar"))
            {
                writeStrapLog("DEBUG", "Adding JAR " + fileArray[i].toString() + " JARs.");
                listURLs.add(fileArray[i].toURL());
            }
        }
        
        URL[]						 urlArray        = listURLs.toArray(new URL[0]);
        // The system class loader is the parent, so classes it can already find are loaded from
        // there before the JARs added here.
        URLClassLoader               classLoader     = new URLClassLoader(urlArray, ClassLoader.getSystemClassLoader());
        
        writeStrapLog("INFO", "Created class loader for " + urlArray.length + " JARs.");
        
        return classLoader;
    }
    
    public static void writeStrapLog(String type, String message)
    {
        try
        {
            // The log file is opened once on first use and stays open; any existing bootstrap.log
            // is deleted first, so each run begins a fresh log.
            if (m_debugOutput == null)
            {
                File tempOutput = new File(System.getenv("TMP"), "bootstrap.log");
                if (tempOutput.exists())
                    tempOutput.delete();
                m_debugOutput = new FileOutputStream(tempOutput);
            }
            // Each line reads "TYPE: message;timestamp", and lines end with CRLF.
            String outline = type + ": " + message + ";" + new Date().toString();
            
            m_debugOutput.write(outline.getBytes());
            m_debugOutput.write("\r\n".getBytes());
            m_debugOutput.flush();
            
            // ERROR lines also go to stderr and all other types to stdout, in addition to the
            // file.
            if (type.compareToIgnoreCase("ERROR") == 0)
                System.err.println(outline);
            else
                System.out.println(outline);
        }
        catch (Exception ex) { }
    }
    
    
    /**
     * Entry point of the daemon.
     * <ul>
     *  <li>The first argument is the action: "<code>start</code>" or "<code>stop</code>"
     *      </li>
     *  <li>If the <code>args[0]</code> equals to "<code>start</code>" the application is
     *      initialized and started, and this method waits until a stop is requested
     *      </li>
     *  <li>If the <code>args[0]</code> equals to "<code>stop</code>" the application is stopped
     *      </li>
     * </ul>
     * 
     * With the second
     * parameter you can specify a directory in which you have 
     * put all JAR files, that belongs to your application.
     * The directory may also follow the action in the first argument, separated by a space.
     * 
     *  @param args  the arguments
     */
    public static void main(String[] args) throws Exception
    {
        writeStrapLog("DEBUG", "Entering Bootstrap::main()");
        
        try 
        {
            ClassLoader                 loader = null;
            
            if (args.length > 0)
            {
                writeStrapLog("INFO", "Argument0 := " + args[0]);
                
                File classPath = null;
                if (args.length > 1)
                    classPath = new File(args[1]);
                else
                	if( args[0].indexOf(" ") != -1 ) // action and class path passed in one argument
                	{
                		classPath = new File( args[0].substring(args[0].indexOf(" ")+1).trim() );
                		args[0] = args[0].substring(0, args[0].indexOf(" ")).trim();
                	}
                       
                
                if (args[0].startsWith("start"))
                {
                	if( classPath != null ) // a part from existing classPath we also have an existing action
                	{
                		try
                		{
                			writeStrapLog("INFO", "Going to load further class files ...");
                			loader = loadJARs(classPath);
                			writeStrapLog("INFO", "Loading of classes complete ...");
                			
			                // The implementation class has to be loaded through the new loader
			                // because it lives in the added JARs; start and stop are looked up by
			                // name and have no parameters.
			                Class<?>	clazz		= loader.loadClass("eu.fenvatia.ftp4elo.ELOFtpDaemonImpl");
			                m_singleton         = clazz.getConstructor().newInstance();
			                			                	
			                m_startMethod       = m_singleton.getClass().getMethod("start");
					        m_stopMethod        = m_singleton.getClass().getMethod("stop");
					        
			                writeStrapLog("INFO", "Singleton class created successfully.");
        			    }
                		catch (Exception ex)
			            {
			                writeStrapLog("ERROR", ex.toString());
			                throw ex;
			            }
                	}
                	else
					{
		                Class<?>	clazz   = ClassLoader.getSystemClassLoader().loadClass("eu.fenvatia.ftp4elo.ELOFtpDaemonImpl");
		                
		                
		                if (m_singleton == null)
		                {
		                    m_singleton = clazz.getConstructor().newInstance();
		                }
		                m_startMethod       = m_singleton.getClass().getMethod("start");
		                m_stopMethod        = m_singleton.getClass().getMethod("stop");
                	}
                }

                // Now call the methods
                Method              m = null;

                int                 action = 0;
                
                // Only an exact, case-insensitive "start" runs the start method; "startX" passes
                // the check above but does nothing here.
                if (args[0].compareToIgnoreCase("start") == 0)
                {
                    action = 1;
                    writeStrapLog("DEBUG", "Calling start method ...");
                    Thread.sleep(1000);
                    // m_startMethod is set on both paths above, with or without a JAR directory.
                    m_startMethod.invoke(m_singleton);
                    writeStrapLog("DEBUG", "Start method called");
                    Thread.sleep(1000);

                    // Blocks the launching thread until a stop call in this same JVM sets
                    // m_shutdown; the 100 ms timeout rechecks the flag even if a notify comes
                    // before this thread waits.
                    while (true)
                    {
                        synchronized (m_lock)
                        {
                            m_lock.wait(100);
                            if (m_shutdown)
                                return;
                        }
                    }
                }
                
                if (args[0].compareToIgnoreCase("stop") == 0)
                {
                    action = 2;
                    writeStrapLog("DEBUG", "Calling stop method ...");
                    Thread.sleep(1000);
                    // Assumes start already ran in this JVM and set m_stopMethod and m_singleton;
                    // otherwise this throws and the outer handler only logs it.
                    m_stopMethod.invoke(m_singleton);
                    writeStrapLog("DEBUG", "Stop method called");
                    Thread.sleep(1000);

                    // The flag is set under m_lock so the waiting start loop sees it and returns
                    // from main.
                    synchronized (m_lock)
                    {
                        m_shutdown = true;
                        m_lock.notify();
                    }
                }
            }
        }
        catch (InvocationTargetException iex)
        {
            // getCause() holds the exception thrown inside start or stop; the wrapper's own
            // message says nothing useful.
            writeStrapLog("ERROR", iex.getCause().toString());
        }
        catch (Exception ex)
        {
            writeStrapLog("ERROR", ex.toString());
        }
        catch (Error err)
        {
            writeStrapLog("ERROR", err.toString());
        }
    }
}
