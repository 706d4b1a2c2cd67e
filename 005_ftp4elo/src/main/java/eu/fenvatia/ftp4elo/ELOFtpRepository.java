package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

/**
 * One configured repository with its IX connection and user manager.
 */
public interface ELOFtpRepository 
{

	public ELOFtpIXConfig getConfig()
	;
	public ELOFtpConfig getFtpConfig()
	;
	/**
	 * stops this repository instance and releases all its resources
	 */
	public void destroy()
	;

	public ELOFtpRepositoryUserManager getUserManager()
	;

	public ELOIXWrapper getIxWrapper()
	;

}
