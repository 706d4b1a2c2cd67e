/*
 * Runs a background thread, started from the constructor, that pushes the repository's FTP
 * configuration as a zip into the IX file cache under a fixed name. The thread first asks the IX
 * wrapper for the plugin build version; when that is null, empty or throws, run returns at once.
 * Otherwise it checks about once a minute whether the configuration changed since the last upload,
 * and close wakes it so it can stop.
 */
package eu.fenvatia.ftp4elo;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELOFtpConfigUploader extends Thread implements AutoCloseable {
	protected Logger log=LoggerFactory.getLogger(ELOFtpConfigUploader.class);
	private boolean shutdownFlag=false;
	private ELOFtpRepository repository=null;
	private String configFileName="ddi4eloConfig.zip";
	private Object syncObject=new Object();
	private Long lastUpload=null;
	private String pluginsVersion=null;
	
	public ELOFtpConfigUploader(ELOFtpRepository rep)
	{
		this.repository=rep;
		if (log.isInfoEnabled())
			log.info("Config uploader installed for repository "+rep.getConfig().getAliasName());
		start();
	}

	public void run()
	{
		if (log.isInfoEnabled())
			log.info("Config uploader initialized and running ...");
		boolean uploadConfigFile=true;
		boolean pluginsInstalled=false;
		try {
			String pv=repository.getIxWrapper().getPluginBuildVersion();
			if ((pv!=null)&&(pv.length()>0)) {
				if (!pv.equalsIgnoreCase(pluginsVersion)) {
					pluginsVersion=pv;
					if (log.isInfoEnabled())
						log.info("New IX-Plugins version detected: "+pluginsVersion);
					
				}
				pluginsInstalled=true;
			}
		} catch (Exception ex) {
			if (log.isInfoEnabled()) 
				log.info("No IX plugins detected. Cannot upload config file for SideBar etc. Thread will be shut down.");
		}
		if (pluginsInstalled) {
			while (!shutdownFlag) {
				try {
					if (uploadConfigFile) {
						// upload config file
						ELOFtpConfig ftpConfig=repository.getFtpConfig();
						long lastModified=ftpConfig.getLastModified();
						// Uploads on the first pass, then only when the config's last-modified
						// time is later than the wall-clock time recorded after the previous
						// upload. For example, lastUpload 1000 and lastModified 1500 trigger a new
						// upload, while lastModified 900 does not.
						if (lastUpload==null||lastModified>lastUpload) {
							if (log.isInfoEnabled())
								log.info("Uploading config file "+configFileName+" to IX plugin ...");
							try (ByteArrayInputStream bis=ftpConfig.makeZipFileInput()) {
								repository.getIxWrapper().updateFileCacheEntry(configFileName, bis);
							} 
							lastUpload=System.currentTimeMillis();
							if (log.isInfoEnabled())
								log.info("Config file "+configFileName+" uploaded successfully");	
						}
					}
				} catch (IOException ex) {
					if (log.isErrorEnabled())
						log.error("Error uploading config file to IX plugin: ", ex);
				}
				synchronized (syncObject) {
					try {
						// Waits up to 60 s. close notifies syncObject to end the wait early, and
						// an interrupt leaves the loop.
						syncObject.wait(60000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			if (log.isInfoEnabled())
				log.info("Config uploader is finishing");
		}
	}
	
	@Override
	public void close() {
		this.shutdownFlag=true;
		try {
			synchronized (syncObject) {
				syncObject.notifyAll();
			}
		} catch (Exception ex) {
			
		}
	}
}
