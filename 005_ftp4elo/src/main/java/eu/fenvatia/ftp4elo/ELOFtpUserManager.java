package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpFileSystem.ELOFtpUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User manager of the FTP server. There is no user list: a user logs in as
 * "user&lt;delimiter&gt;alias" (delimiter from the config, default "@") and is checked against the ELO
 * repository of that alias with his own name and password. The IX session opened for the check
 * stays with the user ({@link ELOFtpUser}) and serves his file system until the FTP session ends.
 */
public class ELOFtpUserManager implements UserManager {
	protected Logger logger = LoggerFactory.getLogger(ELOFtpUserManager.class);

	private final ELOFtpDaemonImpl daemon;

	/**
	 * Last user logged in under each login name (lower case); the FTP server asks for it before the
	 * password to check the concurrent login limits.
	 */
	private final Map<String, ELOFtpUser> knownUsers = new HashMap<String, ELOFtpUser>();

	/**
	 * Users whose IX session is open.
	 */
	private final Set<ELOFtpUser> activeUsers = new HashSet<ELOFtpUser>();

	public ELOFtpUserManager(ELOFtpDaemonImpl daemon) {
		this.daemon = daemon;
	}

	/**
	 * Logs the user in to the repository named in his login name.
	 */
	@Override
	public User authenticate(Authentication authentication) throws AuthenticationFailedException {
		// Only name and password logins are accepted; every other kind is refused here.
		if (!(authentication instanceof UsernamePasswordAuthentication)) {
			throw new AuthenticationFailedException("Only user name and password logins are supported");
		}
		UsernamePasswordAuthentication upa = (UsernamePasswordAuthentication) authentication;
		String loginName = upa.getUsername();
		ELOFtpConfig ftpConfig = daemon.getFtpConfig();
		String delimiter = ftpConfig.getUserPartDelimiter();
		if (delimiter == null || delimiter.isEmpty()) {
			delimiter = "@";
		}

		// The last delimiter splits, so a user name may contain it. Example: "a@b@sales" gives
		// user "a@b" and alias "sales".
		int pos = (loginName == null) ? -1 : loginName.lastIndexOf(delimiter);
		// An empty user part (pos 0) or an empty alias (delimiter at the end) is refused.
		if (pos <= 0 || pos + delimiter.length() >= loginName.length()) {
			throw new AuthenticationFailedException("Login name must be user" + delimiter + "repository: " + loginName);
		}
		String userName = loginName.substring(0, pos);
		String alias = loginName.substring(pos + delimiter.length());

		// Aliases are looked up in lower case, so the alias part of a login ignores case.
		ELOFtpRepository rep = (daemon.getRepositories() == null) ? null : daemon.getRepositories().get(alias.toLowerCase());
		if (rep == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("FTP login of " + loginName + " refused: unknown repository " + alias);
			}
			throw new AuthenticationFailedException("Unknown repository: " + alias);
		}

		/*
		 * Own IX session with the repository's settings but the user's credentials
		 */
		ELOFtpIXConfig repConfig = rep.getConfig();
		// A clone, so the user's credentials never reach the repository's config. Ticket and
		// run-as are cleared so the session uses the user's own name and password.
		ELOFtpIXConfig ixConfig = (ELOFtpIXConfig) (repConfig.getExpandedConfig() != null ? repConfig.getExpandedConfig() : repConfig).clone();
		ixConfig.setUserName(userName);
		ixConfig.setPassword(upa.getPassword());
		ixConfig.setTicketId(null);
		ixConfig.setRunAs(null);
		ixConfig.setApplicationID("FTP4ELO FTP - #" + repConfig.getAliasName());
		ELOIXWrapper wrapper = new ELOIXWrapper(ixConfig);
		try {
			wrapper.checkConnection();
			String groups = repConfig.getLogonGroups();
			// Logon groups may be separated by commas or semicolons. A blank value skips the group
			// check.
			if (groups != null && groups.trim().length() > 0 && !wrapper.isMemberOf(userName, groups.split("[,;]"))) {
				throw new Exception("user is not a member of the logon groups " + groups);
			}
		} catch (Exception ex) {
			// Every failure logs out, so a refused login leaves no IX session open.
			wrapper.logout();
			if (logger.isWarnEnabled()) {
				logger.warn("FTP login of " + loginName + " refused: " + ex.getMessage());
			}
			throw new AuthenticationFailedException("Login to repository " + alias + " failed", ex);
		}

		String homeDir = ftpConfig.getHomeDir();
		// The full login name with the alias is the FTP user name. The user holds repConfig, not
		// the clone with his password.
		ELOFtpUser user = new ELOFtpUser(loginName, (homeDir == null || homeDir.isEmpty()) ? "/" : homeDir, wrapper, repConfig, ftpConfig.getTempDir()) {
			@Override
			public void logout() {
				super.logout();
				// Locks the manager, which guards both collections.
				synchronized (ELOFtpUserManager.this) {
					activeUsers.remove(this);
				}
			}
		};
		synchronized (this) {
			// Only the latest user per name is kept. An earlier session stays active until it
			// ends.
			knownUsers.put(loginName.toLowerCase(), user);
			activeUsers.add(user);
		}
		if (logger.isInfoEnabled()) {
			logger.info("FTP user " + userName + " logged in to repository " + alias);
		}
		return user;
	}

	/**
	 * Logs out every IX session still open.
	 */
	public void stop() {
		List<ELOFtpUser> users;
		synchronized (this) {
			// Copied under the lock and logged out outside it. logout() takes the same lock to
			// remove the user.
			users = new ArrayList<ELOFtpUser>(activeUsers);
		}
		for (ELOFtpUser user : users) {
			user.logout();
		}
		if (logger.isInfoEnabled()) {
			logger.info("FTP user manager stopped, " + users.size() + " session(s) closed");
		}
	}

	/**
	 * The user last logged in under the name, or null; users are known only after a login.
	 */
	@Override
	public synchronized User getUserByName(String userName) throws FtpException {
		// Lower case, matching the keys stored by authenticate.
		return (userName == null) ? null : knownUsers.get(userName.toLowerCase());
	}

	@Override
	public synchronized String[] getAllUserNames() throws FtpException {
		List<String> names = new ArrayList<String>();
		for (ELOFtpUser user : knownUsers.values()) {
			names.add(user.getName());
		}
		return names.toArray(new String[0]);
	}

	@Override
	public synchronized boolean doesExist(String userName) throws FtpException {
		return getUserByName(userName) != null;
	}

	/**
	 * Users are the repository's; they cannot be changed here.
	 */
	@Override
	public void delete(String userName) throws FtpException {
		throw new FtpException("Users are managed in the ELO repository");
	}

	@Override
	public void save(User user) throws FtpException {
		throw new FtpException("Users are managed in the ELO repository");
	}

	@Override
	public String getAdminName() throws FtpException {
		// There is no admin user.
		return null;
	}

	@Override
	public boolean isAdmin(String userName) throws FtpException {
		return false;
	}
}
