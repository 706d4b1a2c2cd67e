/*
 * Connects one configured repository to the IX and gives the daemon its config, IX wrapper and a
 * user manager. The constructor uses the expanded config when there is one, tags the session with
 * the alias and fails if the connection check throws, so no uploader starts for an unreachable
 * repository. The user manager and destroy() share the stopped flag: destroy() sets it first, then
 * closes the uploader and logs out.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A running repository of the daemon: it connects to the IX with the repository's (expanded)
 * config and starts the config uploader that keeps the IX plugin's copy of the configuration
 * current. destroy() stops the uploader and logs out.
 */
public class ELOFtpRepositoryImpl implements ELOFtpRepository
{
	protected Logger logger = LoggerFactory.getLogger(ELOFtpRepositoryImpl.class);

	private final ELOFtpIXConfig config;
	private final ELOFtpConfig ftpConfig;
	private final ELOIXWrapper ixWrapper;
	private final ELOFtpConfigUploader configUploader;
	private volatile boolean stopped = false;

	private final ELOFtpRepositoryUserManager userManager = new ELOFtpRepositoryUserManager() {
		@Override
		public void stop() {
			stopped = true;
		}

		@Override
		public boolean isOnline() {
			// After stop no IX call is made; destroy() logs the wrapper out right after setting
			// the flag.
			if (stopped)
				return false;
			try {
				ixWrapper.checkConnection();
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
	};

	public ELOFtpRepositoryImpl(ELOFtpIXConfig config, ELOFtpConfig ftpConfig) throws Exception
	{
		this.config = config;
		this.ftpConfig = ftpConfig;

		ELOIXConfig ixConfig = (ELOIXConfig) (config.getExpandedConfig() != null ? config.getExpandedConfig() : config).clone();
		// For example, alias "hr" gives the application ID "FTP4ELO - #hr".
		ixConfig.setApplicationID("FTP4ELO - #" + config.getAliasName());
		this.ixWrapper = new ELOIXWrapper(ixConfig);
		this.ixWrapper.checkConnection();
		if (logger.isInfoEnabled())
			logger.info("Repository " + config.getAliasName() + " connected to " + ixConfig.getRepositoryUrl());

		// Created last, once the wrapper has passed its connection check.
		this.configUploader = new ELOFtpConfigUploader(this);
	}

	@Override
	public ELOFtpIXConfig getConfig() {
		return config;
	}

	@Override
	public ELOFtpConfig getFtpConfig() {
		return ftpConfig;
	}

	@Override
	public ELOFtpRepositoryUserManager getUserManager() {
		return userManager;
	}

	@Override
	public ELOIXWrapper getIxWrapper() {
		return ixWrapper;
	}

	@Override
	public void destroy() {
		userManager.stop();
		configUploader.close();
		ixWrapper.logout();
		if (logger.isInfoEnabled())
			logger.info("Repository " + config.getAliasName() + " stopped");
	}
}
