package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOIXConfig;

import java.util.UUID;

/**
 * One repository of the repositories element of server.xml: the IX connection settings plus what
 * the daemon needs of it (alias, type ELO or SAP, root folder and folder mask of the FTP view).
 * Each instance has an id of its own, so two repositories never share a cached wrapper. The class
 * needs a public no-arg constructor, as SysEnvironment copies it field by field.
 */
public class ELOFtpIXConfig extends ELOIXConfig
{
	/**
	 * Random per instance with no setter, so even equal settings get distinct ids.
	 */
	private String id = UUID.randomUUID().toString();
	/**
	 * Repositories are of type ELO unless configured otherwise.
	 */
	private String type = "ELO";
	private String aliasName;
	private boolean enabled = true;
	/**
	 * Blank or null means the repository root in the FTP view.
	 */
	private String rootFolderID;
	private String logonGroups;
	/**
	 * Folder mask used by mkdir. Blank or null means mask "0".
	 */
	private String structureMaskID;
	private String httpUserName;
	private String httpPassword;
	private String sapRepositories;
	/**
	 * Null until the daemon sets it. The repository and user logins prefer it over this config.
	 */
	private ELOFtpIXConfig expandedConfig;

	public ELOFtpIXConfig()
	{
		super();
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRootFolderID() {
		return rootFolderID;
	}

	public void setRootFolderID(String rootFolderID) {
		this.rootFolderID = rootFolderID;
	}

	public String getLogonGroups() {
		return logonGroups;
	}

	public void setLogonGroups(String logonGroups) {
		this.logonGroups = logonGroups;
	}

	public String getStructureMaskID() {
		return structureMaskID;
	}

	public void setStructureMaskID(String structureMaskID) {
		this.structureMaskID = structureMaskID;
	}

	public String getHttpUserName() {
		return httpUserName;
	}

	public void setHttpUserName(String httpUserName) {
		this.httpUserName = httpUserName;
	}

	public String getHttpPassword() {
		return httpPassword;
	}

	public void setHttpPassword(String httpPassword) {
		this.httpPassword = httpPassword;
	}

	/**
	 * Comma-separated aliases of further SAP repositories this one serves.
	 */
	public String getSapRepositories() {
		return sapRepositories;
	}

	/**
	 * The copy of this config with {Environment.X} placeholders expanded, made by the daemon.
	 */
	public ELOFtpIXConfig getExpandedConfig() {
		return expandedConfig;
	}

	public void setExpandedConfig(ELOFtpIXConfig expandedConfig) {
		this.expandedConfig = expandedConfig;
	}
}
