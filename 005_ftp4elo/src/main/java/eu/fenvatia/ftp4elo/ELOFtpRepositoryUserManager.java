package eu.fenvatia.ftp4elo;

/**
 * Controls the users of one repository.
 */
public interface ELOFtpRepositoryUserManager {
	
	public void stop()
	;
	/**
	 * returns the online state of this controller. Online state means that the controller is running and the IX connection is active and operative 
	 */
	public boolean isOnline()
	;
}
