package eu.fenvatia.ftp4elo.sftpserver;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.sftp.SftpServerSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP server (MINA SSHD) serving the import dirs of {@link SftpServerSettings#getHomeDirs()}.
 * <ul>
 *  <li>user name = key of the home dir map (the import dir alias), case-insensitive; the user sees
 *      only that dir (chroot)</li>
 *  <li>password = the dir's own password ({@link SftpServerSettings#getDirPasswords()}) or the
 *      master password, which opens every dir</li>
 *  <li>port = {@link SftpServerSettings#getEffectivePort()}, on all interfaces</li>
 *  <li>the host key is generated once and kept in {@value #HOST_KEY_FILE_NAME} in the config dir
 *      (java.io.tmpdir if no config dir is set), so clients see the same key after a restart</li>
 * </ul>
 * The constructor starts the server, {@link #close()} stops it.
 */
public class SftpServer implements AutoCloseable {
	private static final Logger m_logger = LoggerFactory.getLogger(SftpServer.class);

	/**
	 * File name of the host key
	 */
	public static final String HOST_KEY_FILE_NAME = "sftpserver-hostkey.ser";

	private final SshServer m_sshd;
	/**
	 * Both maps ignore case, so "Scans" and "scans" are the same user. If two keys differ only in
	 * case, the later one replaces the earlier in the copy below.
	 */
	private final TreeMap<String, Path> m_homeDirs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final TreeMap<String, String> m_dirPasswords = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final String m_masterPassword;

	/**
	 * Creates and starts the server
	 * @param settings
	 * @throws Exception if the server cannot be started (e.g. port in use)
	 */
	public SftpServer(SftpServerSettings settings) throws Exception {
		// Copies: the settings may change later without affecting the running server.
		for (Map.Entry<String, Path> entry : settings.getHomeDirs().entrySet()) {
			// Stored as absolute, normalized paths, so the chroot root does not depend on the
			// working directory or on "." and ".." segments.
			m_homeDirs.put(entry.getKey(), entry.getValue().toAbsolutePath().normalize());
		}
		m_dirPasswords.putAll(settings.getDirPasswords());
		// Null when no master password is set. password.equals(null) is false, so in that case
		// only the dir's own password opens a dir.
		m_masterPassword = settings.hasMasterPassword() ? settings.getMasterPassword() : null;

		m_sshd = SshServer.setUpDefaultServer();
		m_sshd.setPort(settings.getEffectivePort());
		// The provider writes the key to this file the first time and reuses it afterwards.
		m_sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(getHostKeyFile().toPath()));
		m_sshd.setPasswordAuthenticator(new PasswordAuthenticator() {
			@Override
			public boolean authenticate(String username, String password, ServerSession session) {
				return checkPassword(username, password);
			}
		});
		// Password logins only
		m_sshd.setPublickeyAuthenticator(null);
		m_sshd.setHostBasedAuthenticator(null);
		m_sshd.setGSSAuthenticator(null);
		m_sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		m_sshd.setFileSystemFactory(new VirtualFileSystemFactory() {
			@Override
			public Path getUserHomeDir(SessionContext session) throws IOException {
				// This can return null for a name without a home dir. Such names never reach this
				// point, because checkPassword refuses them.
				return m_homeDirs.get(session.getUsername());
			}
		});

		if (m_logger.isDebugEnabled()) {
			m_logger.debug("SFTP homes: " + m_homeDirs.keySet() + ", host key " + getHostKeyFile());
		}
		m_sshd.start();
	}

	/**
	 * Checks a login: the user must name a home dir, the password must be the dir's own password
	 * or the master password. Empty passwords are never accepted.
	 */
	private boolean checkPassword(String userName, String password) {
		boolean ret = false;
		if (userName != null && password != null && password.length() > 0 && m_homeDirs.containsKey(userName)) {
			String dirPassword = m_dirPasswords.get(userName);
			// A dir without its own password has a null entry, so it opens only with the master
			// password.
			ret = password.equals(dirPassword) || password.equals(m_masterPassword);
		}
		if (!ret && m_logger.isWarnEnabled()) {
			m_logger.warn("SFTP login refused for user " + userName);
		}
		return ret;
	}

	/**
	 * Location of the host key: config dir, else java.io.tmpdir
	 */
	private static File getHostKeyFile() {
		File dir = ELOFtpGlobals.ConfigDir;
		if (dir == null) {
			dir = new File(System.getProperty("java.io.tmpdir"));
		}
		return new File(dir, HOST_KEY_FILE_NAME);
	}

	/**
	 * Stops the server
	 */
	@Override
	public void close() throws IOException {
		// Stops at once, without waiting for open sessions to close.
		m_sshd.stop(true);
	}
}
