package eu.fenvatia.ftp4elo;

import java.util.HashMap;

/**
 * Top-level daemon holding the repositories, keyed by String.
 */
public interface ELOFtpDaemon {
	
	public ELOFtpConfig getFtpConfig()
	;
	
	/**
	 * request stop of ftp daemon - this method is supposed to terminate the daemon asynchronously and should return immediately
	 */
	public void stopAsync()
	;
	
	public HashMap<String, ELOFtpRepository> getRepositories()
	;

}
