package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.environment.SysEnvironment;

import java.io.File;

public class ELOFtpGlobals {
	
	/**
	 * Seconds; 20*60 = 1200, that is 20 minutes.
	 */
	public static final int DEFAULT_MAX_IDLE_TIME=20*60;
	public static final int DEFAULT_MAX_CONN_USER=5;
	public static final int DEFAULT_MAX_CONN_IP=5;
	
	public static final int DEFAULT_MAX_ERROR_BACKLOG=10;
	

	
	/**
	 * maximal number of file handles per DDI-client
	 */
	public static final int MAX_CONN_IP=5;
	/**
	 * maximum number of file handles per DDI-client per user
	 */
	public static final int MAX_CONN_USER=5;
	/**
	 * number of seconds the ftp open file handle is valid on state IDLE
	 */
	public static final int MAX_IDLE_TIME=20*60;
	

	
	/**
	 * maximal number of errors logged in error backlog
	 */
	public static int MAX_ERROR_BACKLOG=10;
	
	/**
	 * Directory containing the configuration files
	 */
	public static File ConfigDir=null;

	/**
	 * Directory containing the Startup Scripts etc.
	 */
	public static File HomeDir=null;

	/**
	 * These directories stay null until assigned at startup. getQueriesDir depends on ConfigDir
	 * being set.
	 */
	public static File LogDir=null;
	
	
	
	
	/**
	 * if set, limited daemon version is executed, otherwise production daemon version
	 */
	public static boolean LimitedVersion=false;
	
	/**
	 * pointer to central interface for system information
	 */
	public static SysEnvironment Environment=null;
	/**
	 * With no environment installed, this reports a non-production environment.
	 */
	public static boolean isProductionEnvironment()
	{
		if (Environment==null)
			return false;
		else
			return Environment.isProductionEnvironment();
		
	}
	
	public static final String SPECIAL_FOLDER_JCLIENTCRIPTINGBASE="(E10E1000-E100-E100-E100-E10E10E10E11)";
	public static final String SPECIAL_FOLDER_IXSCRIPTINGBASE="(E10E1000-E100-E100-E100-E10E10E10E12)";
	public static final String SPECIAL_FOLDER_ELOSCRIPTS="(E10E1000-E100-E100-E100-E10E10E10E13)";
	public static final String SPECIAL_FOLDER_ARCROOT="1";
	/**
	 * File names listed here are ignored everywhere.
	 */
	public static final String  [] GLOBAL_IGNORE_FILE_LIST = {"Thumbs.db"};
	
	/**
	 * Returns the directory where the queries are stored
	 */
	public static File getQueriesDir()
	{
		// With ConfigDir null, this resolves "Queries" against the working directory. mkdirs
		// failure is not checked, so the returned path may not exist.
		File queriesPath=new File(ELOFtpGlobals.ConfigDir,"Queries");
		if (!queriesPath.isDirectory())
			queriesPath.mkdirs();
		return queriesPath;
	}
}
