/*
 * Entry point that starts or stops the daemon, appending progress lines to a fixed log file. main
 * takes an optional library directory from the second argument or from the text after a space in
 * the first. It either loads ELOFtpDaemonImpl through a class loader over that directory's JARs or
 * creates it directly, keeps the instance in a static field, and invokes its no-argument start or
 * stop method by reflection. Because the instance is kept, a later call in the same JVM, such as a
 * stop request, reaches the same daemon.
 */
package eu.fenvatia.ftp4elo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public final class Main {
	
	/**
	 * Holds the daemon between main calls; once it is set, neither branch below creates another
	 * instance.
	 */
	private static Object m_singleton  = null; 
	
	public static void writeXFile(String in) { 
		try { 
			FileOutputStream fos = new FileOutputStream("c:\\ftpd.log", true); 
			PrintWriter pw = new PrintWriter(fos);
			pw.write(in + "\r\n");
			pw.flush();
			pw.close();			
		} catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Only names ending in .jar are added, and the system class loader is the parent, so classes
	 * it can already see are loaded from there first.
	 */
	private static ClassLoader loadJARs(File parentDir) throws Exception { 		
		
		ArrayList<URL> listURLs = new ArrayList<URL>();
		
		File[] fileArray = parentDir.listFiles();
		
		for (int i = 0; i < fileArray.length; i++) {
			if (fileArray[i].getName().endsWith(".jar")) {
				listURLs.add(fileArray[i].toURL());
			}
		}
					
		URL[] urlArray = listURLs.toArray(new URL[0]);

		URLClassLoader classLoader = new URLClassLoader(urlArray, ClassLoader.getSystemClassLoader());
		
		writeXFile("Created class loader for " + urlArray.length + " JARs."); 
		
		return classLoader;
	}
	
	public static void printClassJars() { 
		ClassLoader cl = ClassLoader.getSystemClassLoader(); 				
		String className = cl.getClass().getName();
		System.out.println(className);
	}
	
	public static void main(String[] args) throws Exception {
		writeXFile("Entering Main::main()");
		if (args.length > 0) { 
			writeXFile("Argument0 := " + args[0]);
			
			File classPath = null;
			if ( args.length > 1 ) { 
				classPath = new File(args[1]);
			}
			else if( args[0].indexOf(" ") != -1 ) { 
				classPath = new File(args[0].substring(args[0].indexOf(" ") + 1).trim());
				args[0] = args[0].substring(0, args[0].indexOf(" ")).trim();
			}

            if ( classPath != null && m_singleton == null ) {                                
                try { 
                    writeXFile("Going to load further class files ..."); 
                    // create new class loader 
                    ClassLoader loader = loadJARs(classPath);

                    // The class comes from the new loader, so it is a different type from the
                    // directly referenced ELOFtpDaemonImpl; the instance is therefore kept as
                    // Object and driven through reflection.
                    Class clazz = loader.loadClass("eu.fenvatia.ftp4elo.ELOFtpDaemonImpl");
                    Object mainInstance = clazz.getConstructor().newInstance();
        				
                    // store ...
                    m_singleton = mainInstance;
        			
                    writeXFile("Singleton class created successfully."); 
                } 
                catch (Error err) { 
                    writeXFile(err.toString());                
                } 
                catch (Exception ex) { 
                    writeXFile(ex.toString());                
                    throw ex;
                }		        		        	        		        
            	
			} else { 
				printClassJars(); 				
				
				if ( m_singleton == null ) { 
					m_singleton = new ELOFtpDaemonImpl();
				}
			}
						
			Method m = null;
			// The command match ignores case, so START and Stop are both accepted.
			if ( args[0].compareToIgnoreCase("start") == 0 ) { 				
				m = m_singleton.getClass().getMethod("start", new Class[]{});
			}
			else if ( args[0].compareToIgnoreCase("stop") == 0 ) { 				
				m = m_singleton.getClass().getMethod("stop", new Class[]{});
			}

			try { 
			    m.invoke(m_singleton, new Object[]{});	
			}
			catch (InvocationTargetException ite) {
                Throwable t = ite.getCause();  
                if ( t != null ) { 
                    System.err.println(t.toString());
                }
                else 
                {
                    System.err.println(ite.toString());
                }
			}
		} 
	}
}
