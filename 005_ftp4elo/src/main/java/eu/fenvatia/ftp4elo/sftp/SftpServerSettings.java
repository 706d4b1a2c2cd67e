package eu.fenvatia.ftp4elo.sftp;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Settings fuer Sftp Server
 *
 */
public class SftpServerSettings {
	public final int DEFAULT_SFTP_PORT = 2222;

	/**
	 * Null means not configured; isSftpEnabled and getEffectivePort supply the defaults, enabled
	 * and port 2222.
	 */
	private Boolean enabled = null;
	private Integer port = null;
	private String masterPassword = null;
	private HashMap<String, Path> homeDirs = new HashMap<>();
	/**
	 * Keys are compared ignoring case, so "Docs" and "docs" address the same entry.
	 */
	private TreeMap<String, String> dirPasswords = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
	
	/**
	 * Port des Sftp Servers (default 2222)
	 */
	public Integer getPort() {
		return port;
	}

	public void setPort( Integer port ) {
		this.port = port;
	}
	
	/**
	 * Passwort mit Vollzugriff auf den Sftp-Server
	 */
	public String getMasterPassword() {
		return masterPassword;
	}

	public void setMasterPassword( String masterPassword ) {
		this.masterPassword = masterPassword;
	}

	/**
	 * gibt an, ob der SFTP Server laufen soll
	 */
	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled( Boolean sftpServerEnabled ) {
		this.enabled = sftpServerEnabled;
	}
	
	/**
	 * Prueft ob SFTP aktiviert ist; standardmaessig ist aktiviert
	 */
	public boolean isSftpEnabled() {
		// An unset flag counts as enabled; only an explicit false turns the server off.
		if( this.enabled == null ) {
			return true;
		} else {
			return this.enabled.booleanValue();
		}
	}
	
	/**
	 * For example, a null port gives 2222, a port of 22 gives 22.
	 */
	public int getEffectivePort() {
		int ret = DEFAULT_SFTP_PORT;
		if( this.port != null ) {
			ret = this.port.intValue();
		}
		
		return ret;
	}
	
	/**
	 * Liste der Verzeichnisse, die ueber den Sftp Server erreichbar sein sollen<br>
	 * Es koennen jeweil ein Name (unter dem das Verzeichnis vom Client erscheint) und das Verzeichnis, das bereitgestellt werden soll angegeben werden.
	 */
	public HashMap<String, Path> getHomeDirs() {
		// The stored map itself is returned, so changes made by the caller alter these settings.
		return homeDirs;
	}
	
	public void setHomeDirs( HashMap<String, Path> homedirs ) {
		this.homeDirs = homedirs;
	}
	
	/**
	 * Prueft, ob ein Standard-Passwort fuer den Sftp Server gesetzt wurde
	 */
	public boolean hasMasterPassword() {
		// An empty string counts as no master password, the same as null.
		if( this.masterPassword != null && this.masterPassword.length() > 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Liste der Zugriffspasswoerter fuer bestimmte Teilverzeichnisse<br>
	 * Es koennen jeweils ein Name (unter dem das Passwort benutzt wird) und das Passwort fuer den Zugriff auf die Struktur angegeben werden.
	 */
	public TreeMap<String, String> getDirPasswords() {
		return this.dirPasswords;
	}
	
	/**
	 * The map passed in replaces the case-insensitive default, so its own ordering then applies to
	 * lookups.
	 */
	public void setDirPasswords( TreeMap<String, String> passwords ) {
		this.dirPasswords = passwords;
	}
}
