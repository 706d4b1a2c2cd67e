package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOGlobal;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.activeimport.FileUtils;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;
import eu.fenvatia.ftp4elo.environment.SysEnvironment;
import eu.fenvatia.ftp4elo.http.Ftp4EloTomcatServer;
import eu.fenvatia.ftp4elo.http.IJavaWebServer;
import eu.fenvatia.ftp4elo.log.AppenderType;
import eu.fenvatia.ftp4elo.log.ImportDirCounterAppender;
import eu.fenvatia.ftp4elo.log.LogbackHelper;
import eu.fenvatia.ftp4elo.lpr.LPRPortSettings;
import eu.fenvatia.ftp4elo.lpr.LPRServerSocket;
import eu.fenvatia.ftp4elo.sftpserver.SftpServer;
import eu.fenvatia.ftp4elo.tasks.TaskRunner;
import eu.fenvatia.license.LicenseCertificate;
import eu.fenvatia.license.LicenseCertificateContainer;
import eu.fenvatia.license.LicenseOption;
import eu.fenvatia.license.Product;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central daemon loader and container.
 */
public class ELOFtpDaemonImpl implements ELOFtpDaemon {
	protected Logger m_logger = LoggerFactory.getLogger(ELOFtpDaemonImpl.class);		
	
	/**
	 * Used for referencing the deamon from outside
	 * @return {@link ELOFtpDaemonImpl} instance.
	 */
	public static ELOFtpDaemonImpl getSingleton() { return singleton; }
	
	/**
	 * Configuration store object.
	 */
	private ELOFtpConfigStore configStore = null;
	
	/**
	 * Singleton
	 */
	private static ELOFtpDaemonImpl singleton = null;
	
	/**
	 * Config-Dir
	 * @return
	 */
	public File getConfDir() { return confDir; }
	private File confDir = null;
	
	/**
	 * Instance name
	 */
	public String getInstanceName() { return this.instanceName; }
	
	/**
	 * Control socket object
	 * @return
	 */
	public ELOFtpControlSocket getControlSocket() { return controlSocket; }
	private ELOFtpControlSocket controlSocket = null;
	
	/**
	 * Config
	 * @return
	 */
	public ELOFtpConfig getFtpConfig() { return ftpConfig; }
	public void setFtpConfig(ELOFtpConfig value) { this.ftpConfig = value; }
	private ELOFtpConfig ftpConfig = null;
		
	/**
	 * FTP Server
	 * @return
	 */
	public FtpServer getFtpServer() { return ftpServer; }
	private FtpServer ftpServer = null;
	
	/**
	 * SFTP Server
	 * @return
	 */
	public SftpServer getSftpServer() { return sftpServer; }
	
	/**
	 * Http-Server
	 * @return
	 */
	public IJavaWebServer getHttpServer() { return httpServer; }
	private IJavaWebServer httpServer = null;
	
	/**
	 * Home-Dir
	 * @return
	 */
	public File getHomeDir() { return homeDir; }
	private File homeDir = null;
	
	/**
	 * Repositories
	 * @return
	 */
	public HashMap<String, ELOFtpRepository> getRepositories() { return repositories; }
	private HashMap<String, ELOFtpRepository> repositories = null;
	
	/**
	 * Installed LPR server sockets
	 * @return
	 */
	public ArrayList<LPRServerSocket> getLprSocketList() { return this.lprSocketList; }
	private ArrayList<LPRServerSocket> lprSocketList = new ArrayList<LPRServerSocket> ();
	
	
	/**
	 * Monitoring System
	 * @return
	 */
	public ELOFtpMonitoring getMonitoring() { return monitoring; }
	public void setMonitoring(ELOFtpMonitoring value) { this.monitoring = value; }
	private ELOFtpMonitoring monitoring = null;
	
	/**
	 * User manager
	 */
	private ELOFtpUserManager userManager = null;	
	
	/**
	 * Import Dir threads
	 */
	private ArrayList<ImportDirThreadImpl> importThreads = new ArrayList<ImportDirThreadImpl>();
	
	/**
	 * SFTP Server
	 */
	private SftpServer sftpServer = null;
	
	/**
	 * Getter/Setter for Task runner
	 * @return
	 */
	public TaskRunner getTaskRunner() { return this.taskRunner;}
	private TaskRunner taskRunner = null;
	
	/**
	 * Name of the instance if running multiple instances.
	 */
	private String instanceName = "ftp4elo";
	
	/**
	 * Port offset in case we are running in multi instance mode
	 */
	private Integer portOffset = null;
	
	/**
	 * Getter/Setter for Port offset
	 * @return
	 */
	public Integer getPortOffset() { return this.portOffset; }
	public void setPortOffset(Integer val) { this.portOffset = val; }
	
	/**
	 * Inner-Thread for background-launch
	 *
	 */
	private class ELOFtpStartupBackgroundThread extends Thread
	{
		/**
		 * Performs the start
		 */
		public void run() {
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("ELOFtpStartupBackgroundThread::run() debug");
			}
			
			// The first attempt waits 2 seconds; after any ordinary failure the wait rises to 10
			// seconds and the loop retries with no upper limit on attempts.
			int sleepTime = 2000;
			while (true) 
			{
				try {
					Thread.sleep(sleepTime);
					// startInBackground may run several times in this loop, so every step in it
					// must tolerate being repeated after a partial start.
					startInBackground();
					if (m_logger.isDebugEnabled()) {
						m_logger.debug("After startInBackground");
					}
					break;
				} catch (ELOFtpLicenseException licEx) {
					if (m_logger.isErrorEnabled()) {
						m_logger.error("License error detected. Background startup thread is being terminated ...");
					}
					licEx.toString();
					break;
				} catch (java.lang.InterruptedException ex) {
					ex.toString();
					if (m_logger.isErrorEnabled()) {
						m_logger.error("Interupted here");
					}					
					break;
				} catch (Exception ex) {
					sleepTime = 10000;
					if (m_logger.isInfoEnabled()) {
						m_logger.info("Temporary error detected.");
						m_logger.info("Retrying to initialize service within next " + sleepTime + " msecs");
					}
					ex.toString();
				}				
			}
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("ELOFtpStartupBackgroundThread::run() leaving");
			}
		}
	}
	
	/**
	 * Default constructor
	 * @throws Exception
	 */
	public ELOFtpDaemonImpl() throws Exception 
	{
		this(false);
	}
	
	/**
	 * Constructor which optionally also logs to the console
	 * @throws Exception
	 * @param toConsole
	 */
	public ELOFtpDaemonImpl(boolean toConsole) throws Exception
	{
		try {		
			/*
			 * Determine home directory
			 */
			String homeDir = System.getProperty("catalina.home", "");
			String configName = System.getProperty("catalina.config", "server.xml");
			this.instanceName = System.getProperty("catalina.instanceName", "ftp4elo");

			// Startup fails at once without catalina.home, because every other path is derived
			// from it.
			if (homeDir == null || homeDir.compareToIgnoreCase("") == 0) {
				throw new Exception("No home directory specified. Specify catalina.home");
			}
			
			// Quotes from a quoted property value are turned into spaces and then trimmed off, for
			// example "\"C:\\ftp\"" becomes C:\ftp.
			homeDir = homeDir.replace('"', ' ');
			homeDir = homeDir.trim();
			this.homeDir = new File(homeDir);
			this.confDir = new File(homeDir, "res/conf");

			/*
			 * Initialize (preliminary) other members
			 */
			this.repositories = new HashMap<String,  ELOFtpRepository>();
			
			/*
			 * Init config store object
			 */
			this.configStore = ELOFtpConfigStore.fromDir(this.confDir);
			
			/*
			 * Install logger using logback
			 */
			File logBackFile = new File(this.getConfDir(), "logback.xml");
			// Logback is configured before any further logging so the lines below go to the
			// configured appenders.
			LogbackHelper.configure(logBackFile);
			
			/*
			 * If we activate the console logger here
			 */
			if(toConsole) {
				LogbackHelper.createLoggerFor("ROOT", null, AppenderType.Console);
			}
			
			/*
			 * Take the log-dir from the log file specified.
			 */
			File rootLoggerFile = LogbackHelper.getRootLogFile();
			File logDir = null;
			// Log dir stays null when the root logger has no file; import-job log files are then
			// not created.
			if(rootLoggerFile != null) {
				logDir = rootLoggerFile.getParentFile();
			} 
			
			/*
			 * As we have initialized logback this line finally may take effect
			 */
			Thread.sleep(500);
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Home-dir: " + this.homeDir.toString());
				m_logger.info("Conf-dir: " + this.confDir.toString());
				m_logger.info("Log-dir: " + logDir);
				m_logger.info("Instance-Name: " + this.instanceName);
			}
			
			/*
			 * Load config
			 */
			File configFile = new File(this.getConfDir(), configName);
			if(configFile.isFile() == false) {
				throw new FileNotFoundException("No config file found (FileName := " + configFile.toString() + ")");
			}
			ELOFtpGlobals.ConfigDir = this.confDir;
			ELOFtpGlobals.HomeDir = this.homeDir;
			ELOFtpGlobals.LogDir = logDir;
			
			// A missing or broken environment file is not fatal; an empty environment is used
			// instead.
			try {
				ELOFtpGlobals.Environment = SysEnvironment.fromConfDir(this.confDir);
			} catch(Exception ex) {
				if (m_logger.isWarnEnabled()) {
					m_logger.warn("Error loading environment file: ", ex);
				}
				ELOFtpGlobals.Environment = new SysEnvironment();
			}
			
			/*
			 *  Apply environment settings only up to Java 8
			 */
			if(ELOFtpGlobals.Environment.getJavaVersion() <= 8) {
				ELOFtpGlobals.Environment.applyToEnvironment();	
			}
						
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Java-Major-Version: " + ELOFtpGlobals.Environment.getJavaVersion());
				m_logger.info("Java-Spec-Version: " + System.getProperty("java.specification.version"));
				m_logger.info("Stage-Name: " + ELOFtpGlobals.Environment.getCurrentStageName());
				m_logger.info("Production-Environment: " + ELOFtpGlobals.Environment.isProductionEnvironment());
			}
			
			/*
			 * Load basic configuration for FTP and shell server
			 * later initialize repositories and Import Directories
			 */
			this.ftpConfig = this.configStore.getConfig();
			
			/*
			 * Set singleton instance
			 */
			ELOFtpDaemonImpl.singleton = this;
			return;
		} catch(Exception ex) {
			if (m_logger.isErrorEnabled()) {
				m_logger.error("ELOFtpDaemon::_constructor() error occured: ", ex);
			}
			throw ex;
		}
	}
	
	/**
	 * Starts up the deamon (installs ELO repositories).
	 * @throws Exception
	 */
	public void start() throws Exception {
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("ELOFtpDaemon::start() entering");
		}		
		try {
			/*
			 * Start task runner for queuing tasks.
			 */
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Installing task runner ...");
			}
			this.taskRunner = new TaskRunner(); 
			this.getTaskRunner().start();			
			
			/*
			 * Install ELO Repositories via extra background thread  
			 */
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Starting background thread for repositories...");
			}
			// Repositories and servers start on this thread so that start() returns without
			// waiting for the repository connection; the rest of start() runs meanwhile.
			ELOFtpStartupBackgroundThread thread = new ELOFtpStartupBackgroundThread();
			thread.start();
						
			/*
			 * Start management socket if enabled
			 */
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Installing control socket...");
			}
			// A control socket failure is logged but does not stop startup.
			try {
				this.controlSocket = new ELOFtpControlSocket(this);
			} catch(Exception ex) {
				if (m_logger.isErrorEnabled()) {
					m_logger.error("Error installing FTP control socket", ex);
				}
			}
			
			/*
			 * Start LPR-Server
			 */
			for(LPRPortSettings lprPort : this.getFtpConfig().getLprPorts()) {
				if(lprPort.isEnabled()) {
					if (m_logger.isInfoEnabled()) {
						m_logger.info("Installing LPR port...");
					}
					this.lprSocketList.add(LPRServerSocket.create(lprPort));
				}			
			}
			
			/*
			 * Start up HTTP-Server (Tomcat)
			 */
			if(this.getFtpConfig().getHttpServerSettings().isEnabled()) {
				
				/*
				 * If Java version is lower than 11 the HTTP server is not started
				 */
				final int majorVersion = ELOFtpGlobals.Environment.getJavaVersion();
				// The HTTP server needs Java 11 or later; on older versions it stays null even
				// when enabled in settings.
				if(majorVersion >= 11) {
					if (m_logger.isInfoEnabled()) {
						m_logger.info("Installing HTTP server (Tomcat10) ...");
					}
					this.httpServer = new Ftp4EloTomcatServer(this.configStore, this);
					this.getHttpServer().start();	
				} else {					
					if (m_logger.isWarnEnabled()) {
						m_logger.warn("HTTP Server is enabled in settings. Due to older Java Version it is being disabled.");
						m_logger.warn("At least Java version 11 is required as it uses Tomcat10 as dependency instead of TJWS.");
					}
				}
			}						
			
			/*
			 * Install monitoring system
			 */
			try {
				if (m_logger.isInfoEnabled()) {
					m_logger.info("Installing monitoring system ...");
				}

				this.monitoring = new ELOFtpMonitoring(this);		
				this.monitoring.start();
			} catch(Exception ex) {
				if (m_logger.isErrorEnabled()) {
					m_logger.error("Error while installing monitoring system: ", ex);
				}				
			}
			
			/*
			 * Everything has been set up ...
			 */
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Base initialization has been finished");
			}
		} catch(Exception ex) {
			if (m_logger.isErrorEnabled()) {
				m_logger.error("ELOFtpDaemon::start() error occured", ex);
			}
			throw ex;
		}
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("ELOFtpDaemon::start() leaving");
		}
	}
	
	/**
	 * Helper Function: copies a map into a sorted map of strings
	 * @param otherMap
	 */
	private TreeMap<String,String> buildTreeMap(Map<?,?> otherMap) 
	{
		TreeMap<String,String> ret = new TreeMap<String,String>();
		// Keys and values are converted with toString, so a null key or value throws; the TreeMap
		// sorts output by name.
		for (Map.Entry<?, ?> entry : otherMap.entrySet()) {
			ret.put(entry.getKey().toString(), entry.getValue().toString());
		}
		
		return ret;
	}
	
	/**
	 * Prints the environment of the current process
	 */
	public void printEnvironment() 
	{		
		if (m_logger.isInfoEnabled()) {
			m_logger.info("Java System Properties ...");
		}
		for (Map.Entry<String, String> entry : buildTreeMap (System.getProperties()).entrySet())
		{
			if (m_logger.isInfoEnabled()) {
				m_logger.info("     " + entry.getKey()  + " --> " + entry.getValue());
			}
		}
		
		if (m_logger.isInfoEnabled()) {
			m_logger.info("System environment ...");
		}
		for (Map.Entry<String, String> entry : buildTreeMap (System.getenv()).entrySet())
		{
			if (m_logger.isInfoEnabled()) {
				m_logger.info("     " + entry.getKey()  + " --> " + entry.getValue());
			}
		}		
	}

	/**
	 * start up internal ftp server
	 * @throws FtpException 
	 */
	private void startFTPServer() throws FtpException {		
		if(this.getFtpConfig().isFtpEnabled()) { 
			/*
			 * add our Ftplet
			 */
			HashMap<String, Ftplet> mapFtplets = new HashMap<String, Ftplet>();
			mapFtplets.put("ELOftplet", new ELOFtplet());
			
			/*
			 * create server
			 */
			FtpServerFactory serverFactory = new FtpServerFactory();
			ListenerFactory factory = new ListenerFactory();
			DataConnectionConfigurationFactory dccFactory = new DataConnectionConfigurationFactory();
			
			// Empty passive address, external address or port range settings leave the library
			// defaults in place.
			if (getFtpConfig().getPassiveAddress().length() > 0) {
				dccFactory.setPassiveAddress (getFtpConfig().getPassiveAddress());
			}
			if (getFtpConfig().getPassiveAddressExternal().length() > 0) {
				dccFactory.setPassiveExternalAddress (getFtpConfig().getPassiveAddressExternal());
			}
			if (getFtpConfig().getPassivePorts().length() > 0) {
				dccFactory.setPassivePorts (getFtpConfig ().getPassivePorts());
			}			
			DataConnectionConfiguration config = dccFactory.createDataConnectionConfiguration();
			
			/*
			 * Enable SSL of exist Keystore name
			 */
			if(ftpConfig.getKeystoreFile() != null && ftpConfig.getKeystoreFile().length() > 0) {
				SslConfigurationFactory ssl = new SslConfigurationFactory();
				File keyStoreFile = new File(ftpConfig.getKeystoreFile());
				
				/*
				 *  If it's not absolute assume at conf dir
				 */
				if(keyStoreFile.isAbsolute() == false) {
					keyStoreFile = new File(ftpConfig.getConfDir(), keyStoreFile.getPath());
				}
				
				/*
				 * Set keystore file name and password
				 */
				ssl.setKeystoreFile(keyStoreFile);
				ssl.setKeystorePassword(ftpConfig.getKeystorePassword());
				
				/*
				 * Enable implicit SSL if set to true
				 */
				if(ftpConfig.isRequireSSL()) {
					factory.setImplicitSsl(true);	
				}
				
				/*
				 * Finally create configuration
				 */
				factory.setSslConfiguration(ssl.createSslConfiguration());				
			}
			
			/*
			 * User manager
			 */
			this.userManager = new ELOFtpUserManager(this);
			
			/*
			 * Listener and server setup
			 */
			factory.setPort(getFtpConfig().getPort());
			factory.setDataConnectionConfiguration(config);

			serverFactory.addListener("default", factory.createListener());
			serverFactory.setUserManager(this.userManager);
			serverFactory.setFtplets(mapFtplets);
			serverFactory.setFileSystem(new ELOFtpFileSystem());

			FtpServer server = serverFactory.createServer();
			server.start();
			this.ftpServer = server;			
		}
	}
	
	/**
	 * Starts the SFTP server if enabled
	 */
	private void startSFTPServer() {
		// A missing SFTP settings block counts as disabled; any startup failure is logged and does
		// not stop the rest of the startup.
		if(getFtpConfig().getSftpServerSettings() != null && getFtpConfig().getSftpServerSettings().isSftpEnabled())
		{
			try {
				int port = getFtpConfig().getSftpServerSettings().getEffectivePort();
				if (m_logger.isInfoEnabled()) {
					m_logger.info("SFTP server is enabled. Starting SFTP Server on port (" + port + ") ...");
				}
				
				/*
				 * Add special user home dirs 
				 */
				for(ImportDir importDir : getFtpConfig().importdirs()) {
					
					/*
					 * We add all enabled import dirs with a given file path
					 */
					if(importDir.isEnabled() && importDir.hasValidPath()) {
						File fimportDir = new File(importDir.getPath());
						// Aliases are lower-cased so home-dir and password lookups by alias ignore
						// case.
						String alias = importDir.getAlias().toLowerCase();
						getFtpConfig().getSftpServerSettings().getHomeDirs().put(alias, fimportDir.toPath());
						
						/*
						 * Support custom user-password for this dir
						 */
						if(!TextUtils.isEmpty(importDir.getSftpPassword())) {
							if (m_logger.isInfoEnabled()) {
								m_logger.info("    Custom SFTP password enabled for import dir " + importDir.getAlias());
							}
							getFtpConfig().getSftpServerSettings().getDirPasswords().put(alias, importDir.getSftpPassword());
						}
					}
				}
				
				this.sftpServer = new SftpServer(getFtpConfig().getSftpServerSettings());
				if (m_logger.isInfoEnabled()) {
					m_logger.info("SFTP server is started");
				}
			} catch(Exception ex) {
				if (m_logger.isErrorEnabled()) {
					m_logger.error("Error starting SFTP server: ", ex);
				}				
			}
		}
	}	
	
	/**
	 * Do a license check before we start
	 * @param licFile
	 * @throws Exception
	 */
	private void doLicenseCheck(File licFile, String[] licenseParts) throws Exception {
		if (m_logger.isInfoEnabled()) {
			m_logger.info("Performing license check on license file " + licFile.toString());
		}		
		
		LicenseCertificate licCert = null;
		try {
			// Plain certificate files and container files are both accepted; the container's
			// crypted text is turned into bytes with the platform default charset before loading.
			if(LicenseCertificateContainer.isContainerFile(licFile) == false) {
				/*
				 * Load the specified certificate file
				 */
				licCert = LicenseCertificate.load(licFile, licenseParts[0]);
			} else {
				/*
				 * Load the specified container and cast crypted version to input stream
				 */
				LicenseCertificateContainer container = LicenseCertificateContainer.load(licFile);
				ByteArrayInputStream bis = new ByteArrayInputStream(container.getCryptedVersion().getBytes());
				licCert = LicenseCertificate.load(bis, licenseParts[0]);
			}
			
			/*
			 * Issue Date (checks are currently not enforced)
			 */
			long cnum = 1496006327000L;
			long nowMillis = System.currentTimeMillis(); 
			if(licCert.getIssueDate() < cnum) {
			}
			if((licCert.getIssueDate() + 30 * 1000) > nowMillis) {
			}			
		} catch(Exception licException) {
			if (m_logger.isErrorEnabled()) {
				m_logger.error("Error while loading license.");
				m_logger.error("This may indicate that the license file is corrupt or the name of the licensee does not match the certificate.");
			}
			// Any failure while loading the certificate becomes an ELOFtpLicenseException, which
			// makes the background startup thread stop instead of retrying.
			throw new ELOFtpLicenseException(licException);
		}
		
		/*
		 * Query requested product
		 */
		Product licProduct = null;
		String productName = null;
		
		// The first product name found in the certificate wins, in this order; productName is then
		// used to look up the "Limited" option under that product.
		String possibleProductNames[] = {"ftp4elo", "ddi4elo"};
		for(final String pn : possibleProductNames) {
			licProduct = licCert.queryProduct(pn);
			if(licProduct != null) {
				productName = pn;
				break;
			}
		}
		
		if(licProduct != null) {
			Date datNow = new Date();
			// A validUntil of zero or less means no expiry date is enforced.
			if(licCert.getValidUntil() > 0) {				
				Date datExpire = new Date();
				datExpire.setTime(licCert.getValidUntil());
				if(datExpire.getTime() < datNow.getTime()) {
					throw new Exception("License check: license expired");
				}
			}	
			
			/*
			 * Query limitation. If this field exists, we are running in 
			 * limited mode ...
			 */
			LicenseOption popt = licCert.queryOption(productName, "Limited");
			if(popt != null) { 
				// Only the value "1", compared without case, switches on limited mode; any other
				// value or a missing option leaves the global flag unchanged.
				if(popt.getValue().compareToIgnoreCase("1") == 0) {
					ELOFtpGlobals.LimitedVersion = true;	
				}
			}			
			return;
		}
		else 
		{
			/*
			 * Unable to locate product name
			 */
			throw new Exception("License certificate check failed. No valid product found");
		}
	}
	
	/**
	 * Outher-Thread Runnable
	 */	
	public void startInBackground() throws Exception {
		ELOIXWrapper ixWrapper  = null;
		try
		{
			/*
			 * Print environment for reference
			 */
			printEnvironment();
			
			File confDir = getConfDir();
			List<File> licFiles = FileUtils.findFiles(confDir.toPath(), ".lic");
			
			/*
			 * Number of license files
			 */
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Found " + licFiles.size() + " license files");
			}			
			
			/*
			 * Check if default repositories is present
			 */
			ELOFtpIXConfig defRepository = null;
			// Environment expansion is done once per repository config; a config already holding
			// an expanded version is left as it is, so retries do not expand twice.
			for(ELOFtpIXConfig rep : getFtpConfig().repositories().getELORepositories()) {
				if(rep.getExpandedConfig() == null) {
					ELOFtpIXConfig expandedConfig = (ELOFtpIXConfig) ELOFtpGlobals.Environment.expandEnvironment(rep);
					rep.setExpandedConfig(expandedConfig);
				}
			}			
			// The first enabled repository in configured order is the one used for the connection
			// check and for reading the licensee name.
			for(ELOFtpIXConfig rep : getFtpConfig().repositories().getELORepositories()) {
				if(rep.isEnabled()) {
					defRepository = rep;
					break;
				}
			}
			if(defRepository == null) {
				throw new Exception ("No enabled repository defined. Cannot start");
			}	
			
			/*
			 * Create wrapper object and check connection
			 */
			ixWrapper = new ELOIXWrapper(defRepository);
			ixWrapper.checkConnection();
			
			/*
			 * Get licensee name for verification
			 */
			String licenseeName = ixWrapper.getLicenseeName();
			// The licensee name may hold real line breaks; both CR and LF become a literal
			// backslash-n, so the split below sees a single separator form, and CRLF yields an
			// empty element between the parts.
			licenseeName = licenseeName.replace("\n", "\\n");
			licenseeName = licenseeName.replace("\r", "\\n");
			// The regex matches a literal backslash-n, so for "Name\nDept" licenseParts is
			// {"Name", "Dept"}; only element 0 is used for the license check and for logging.
			String[] licenseParts = licenseeName.split("\\\\n");
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Licensee name for license check: " + licenseParts[0]);
			}			
						
			/*
			 * Number of ELO License and enabled import directories
			 */
			int numberOfLicenses = ixWrapper.getIx().ix().getServerInfo().getLicense().getNbOfServerLicenses();
			int numberOfImportJobs = this.getFtpConfig().importdirs().getEnabledImportDirs().length;
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Number of licenses: " + numberOfLicenses);
				m_logger.info("Enabled import dirs: " + numberOfImportJobs);
			}

			/*
			 * All calculations done. 
			 * --> Decide on license type.
			 */
			boolean isLicenseRequired = false; 
			Integer maxImportJobs = null;
			Integer maxRepositories = null;
			String licenseType = null;
			// Tiers by server license count: up to 15 has no import-job limit, 16 to 50 allows 6
			// jobs, 51 to 100 allows 3, and anything above 100 always needs a valid license file.
			if(numberOfLicenses <= 15)
			{				
				if (m_logger.isInfoEnabled()) {
					m_logger.info("Number of licenses less than 15. Running community edition type 1 (no limits)");
				}
				licenseType = "Community1";
			}
			else if (numberOfLicenses <= 50)
			{				
				if (m_logger.isInfoEnabled()) {
					m_logger.info("Number of licenses less than 50. Running community edition type 2 (default: max 6 import jobs, max 1 ELO repository)");
				}
				maxImportJobs = 6;
				licenseType = "Community2";
			}
			else if (numberOfLicenses <= 100)
			{				
				if (m_logger.isInfoEnabled()) {
					m_logger.info("Number of licenses less than 100. Running community edition type 3 (default: max 3 import jobs, max 1 ELO repository)");
				}
				maxImportJobs = 3;
				licenseType = "Community3";
			}
			else
			{
				isLicenseRequired = true;		
			}
			
			/*
			 * Find valid license file. If more than 1 key 
			 * present we need only 1!
			 */
			boolean foundValidLicense = false;
			// Every license file is tried; the loop does not stop at the first valid one, and a
			// failing file is silently skipped. One valid file is enough to set foundValidLicense.
			for(File licFile : licFiles) 
			{
				try
				{
					doLicenseCheck(licFile, licenseParts);
					// Overrides the community tier name for the log line below, but maxImportJobs
					// keeps its tier value; the limit check only throws when no valid license was
					// found.
					licenseType = "Licensed";
					foundValidLicense = true;
				}
				catch(Exception ex) {
				}
			}	
			
			/*
			 * Console output at this point
			 */
			if (m_logger.isInfoEnabled()) {
				m_logger.info("License-SKU: " + licenseType);
			}			
			
			/*
			 * Check for explicit allowed condition
			 */
			if(isLicenseRequired == false) 
			{
				if(maxImportJobs != null) 
				{
					// With 16 to 50 licenses and 7 enabled import dirs, 7 > 6 makes a license
					// required, so startup fails unless a license file passed the check.
					isLicenseRequired = numberOfImportJobs > maxImportJobs;
					if(foundValidLicense == false && isLicenseRequired) {
						throw new Exception("Active import jobs (" + numberOfImportJobs + ") exceeding community license. No valid license found");
					}
				}
			} 
			else 
			{
				if(foundValidLicense == false) {
					throw new Exception("Community edition is not applicable due to number of ELO licenses. No license file found");  
				}
			}

			/*
			 * Setup repositories
			 */
			for(ELOFtpIXConfig ixConfig : getFtpConfig().repositories().getELORepositories())
			{
				if(ixConfig.isEnabled()) {
					ELOFtpRepositoryImpl rep = new ELOFtpRepositoryImpl(ixConfig, getFtpConfig());
					// The alias is lower-cased before use as the map key, so lookups must
					// lower-case too; a duplicate alias replaces the earlier repository.
					String aliasName = ixConfig.getAliasName().toLowerCase();
					if(aliasName == null || aliasName.isEmpty()) {
						/* empty alias names are kept as they are */
					}
					
					this.getRepositories().put(aliasName, rep);
					continue;
				} 													
			}
						
			/*
			 * Start internal ftp server
			 */
			if(this.ftpServer == null) {
				this.startFTPServer();
			}
			
			/*
			 * Starts SFTP server
			 */
			if(this.sftpServer == null) {
				this.startSFTPServer();
			}
			
			/*
			 * Threads of an earlier, failed attempt are stopped before they are started again
			 */
			for(ImportDirThreadImpl thread : this.importThreads) {
				thread.shutdown();
			}
			this.importThreads.clear();

			/*
			 * Start import directory runnables onto the thread pool
			 * One thread per import dir if interval tag is found.
			 */
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Installing import dir/jobs threads and loggers");
			}
			
			/*
			 * Get all installed appender files first
			 */
			HashMap<String, File> appenderFiles = LogbackHelper.getAppenderFiles();
			for(ImportDir importDir : this.getFtpConfig().importdirs()) {
				/*
				 * If importdir is not selected, ignore this instance
				 */
				if(importDir.hasInstanceName() && importDir.isInstanceMatch(this.instanceName) == false) {
					if ( m_logger.isInfoEnabled()) {
						m_logger.info("Import job does not belong to this instance and is being ignored: " + importDir.getAlias());
					}
					
					continue;
				}
				
				/*
				 * If file-based determine if it is a file based job
				 */
				boolean isFileBasedJob = importDir.isFiledBasedJob();
				
				/*
				 * Disabled?
				 */
				if(importDir.isEnabled() == false) {
					if ( m_logger.isInfoEnabled()) {
						m_logger.info("Import job disabled. Ignoring: " + importDir.getAlias());
					}
					
					continue;
				}
				
				/*
				 *  Ignore if has non-existent paths
				 */
				if(importDir.hasValidPath()) {
					File fimportDir = new File(importDir.getPath());
					if(fimportDir.isDirectory() == false) {
						if ( m_logger.isWarnEnabled()) {
							m_logger.warn("Import job not found. Ignoring: " + importDir.getPath());
						}
						
						continue;						
					}					
				} else {
					if(isFileBasedJob) {
						if ( m_logger.isWarnEnabled()) {
							m_logger.warn("Import job is file based, but no path has been specified. Ignoring: " + importDir.getAlias());
						}						
						continue;
					}
				}
				
				/*
				 * Only valid jobs with at least one action
				 */
				if(importDir.actions().size() > 0) {
					boolean loggerInstalled = false;
					// If the generic "importjob" logger or either logger name of this dir already
					// has a file appender, no new logger or counter appender is added.
					String[] includedLoggerNames = {"importjob", importDir.getLoggerName(true).toUpperCase(), importDir.getLoggerName(false).toUpperCase()};
					for(final String name : includedLoggerNames) {
						loggerInstalled = appenderFiles.containsKey(name);
						if(loggerInstalled) {
							break;
						}
					}
					if(loggerInstalled == false) {
						ch.qos.logback.classic.Logger logger = null;
						
						/*
						 * Determine logger name: For reasons of less logging noise, loggers will be different by import dirs NOT by aliases
						 */
						String loggerName = importDir.getLoggerName(true);
						
						/*
						 * Try to add a log file if log dir has been specified
						 */
						if(ELOFtpGlobals.LogDir != null) {
							String dirName = FileUtils.escapeFileName(loggerName) ;
							// Dots in the logger name become dashes so the directory name does not
							// mirror the dotted logger hierarchy.
							dirName = dirName.replace('.', '-');
							File logDir = new File(ELOFtpGlobals.LogDir, dirName);
							if(logDir.isDirectory() == false) {
								logDir.mkdirs();
							}
							File logFile = new File(logDir, FileUtils.escapeFileName(importDir.getAlias()) + ".log");
							// Backslashes become forward slashes before the path is handed to
							// logback.
							String logFileLinux = logFile.toString().replace("\\", "/");
							/*
							 * Create logger
							 */
							logger = LogbackHelper.createLoggerFor(loggerName, logFileLinux, AppenderType.RollingFile, true);
							if ( m_logger.isInfoEnabled()) {
								m_logger.info("Installing log file " + logFileLinux + " for import dir " + importDir.getAlias());
							}							
						} else {
							/*
							 * Use default one
							 */
							logger = LogbackHelper.getLogger(loggerName);
							if ( m_logger.isInfoEnabled()) {
								m_logger.info("Log-Dir is empty. Cannot create logger for import dir " + importDir.getAlias());
							}							
						}
						
						ImportDirCounterAppender appender = new ImportDirCounterAppender(importDir);
						logger.addAppender(appender);
						appender.start();						
					}
					
					/*
					 * Create the thread
					 */
					if(importDir.isEnableTaskScheduler() == false) {
						if(importDir.getInterval() > 0) {
							ImportDirThreadImpl thread = new ImportDirThreadImpl(importDir);
							thread.start();
							// The thread is kept both on the import dir and in importThreads so
							// stop() can shut it down.
							importDir.setImportDirThread(thread);
							importThreads.add(thread);
						} else {
							if ( m_logger.isInfoEnabled()) {
								m_logger.info("Import-Job is marked for trigger call: " + importDir.getPath());
							}		
						}
					} else {
						if ( m_logger.isInfoEnabled()) {
							m_logger.info("Import-Dir is being registered for task scheduler: " + importDir.getPath());
						}		
						this.getTaskRunner().register(importDir);
					}					
				} else {
					if( m_logger.isInfoEnabled() ) {
						m_logger.info("Import-Dir " + importDir.getAlias() + " does not have any actions. Ignoring.");
					}
				}
			}
			
			if ( m_logger.isInfoEnabled() ) {
				m_logger.info("Started " + importThreads.size() + " import dir threads");
			}		
		} catch(Exception ex) {
			if (m_logger.isErrorEnabled()) {
				m_logger.error("ELOFtpDaemon::start() error occured: ", ex);
			}
			/*
			 * Ensure connection to IX is being closed before we leave
			 */
			if(ixWrapper != null) {
				ixWrapper.close();
			}
			throw ex;
		}
	}
	
	/**
	 * Stop asynchron if called from signal handler
	 */
	public void stopAsync() {
		// Stopping runs on its own thread so a signal handler returns at once; exceptions from
		// stop() are swallowed.
		Thread t = new Thread(new Runnable() 
		{
			@Override
			public void run() {
				try {
					ELOFtpDaemonImpl.getSingleton().stop();
				} catch (Exception ex) {
					ex.toString();
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * Stops the daemon
	 * @throws Exception
	 */
	public void stop() throws Exception
	{
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("ELOFtpDaemon::stop() entering");
		}
		
		// Each part is stopped only if it was created, since startup may have failed or still be
		// running.
		if(this.getControlSocket() != null) {
			this.getControlSocket().close();
		}
		
		if(this.getFtpServer() != null) {
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Stopping FTP Server ...");
			}
			this.getFtpServer().stop();
		}
		
		/*
		 * SFTP Server
		 */
		if(this.getSftpServer() != null) {
			if (m_logger.isInfoEnabled()) {
				m_logger.info("Stopping SFTP server ...");
			}
			this.getSftpServer().close();
		}
		
		if(this.userManager != null) {
			this.userManager.stop();
		}
		
		if(this.getLprSocketList().size() > 0) {
			for(LPRServerSocket socket : this.getLprSocketList()) {
				socket.stop();
			}
		}
		
		if(this.getHttpServer() != null) {
			this.getHttpServer().stop();
		}
		
		if(this.getMonitoring() != null) {
			this.getMonitoring().stop();
		}
		
		/*
		 * Stop task manager scheduler
		 */
		if(this.getTaskRunner() != null) {
			this.getTaskRunner().stop();
		}
		
		for(ImportDirThreadImpl thread : this.importThreads) {
			thread.shutdown();
		}

		/*
		 * Disconnect all repositories
		 */
		for(ELOFtpRepository rep : this.getRepositories().values()) {
			rep.destroy();
		}
		
		// The pause gives running threads time to finish before all repository connections are
		// told to shut down.
		Thread.sleep(3000);
		ELOGlobal.ShutdownAllConnections = true;			
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("ELOFtpDaemon::stop() leaving");
		}
	}
}
