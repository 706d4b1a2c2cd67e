package eu.fenvatia.elo.easyapi;

/**
 * Connection settings of one IX session. The state lives in plain non-final fields and there is a
 * public no-arg constructor, because SysEnvironment copies configs field by field through reflection.
 */
public class ELOIXConfig implements Cloneable {

	private String applicationID = "ELO EasyAPI";
	private String userName = null;
	private String password = null;
	private String repositoryUrl = null;
	private String language = null;
	private String country = null;
	/** User the session acts for; null or empty logs in as userName itself. */
	private String runAs = null;
	/** An existing login ticket; when set the wrapper logs in with it instead of the password. */
	private String ticketId = null;

	public ELOIXConfig() {
	}

	/**
	 * Reads the switches /ixurl, /ixuser, /ixpass, /appid, /language, /country, /runas and /ticket,
	 * each followed by its value; "-" works as prefix as well. Unknown switches are ignored.
	 */
	public static ELOIXConfig fromArgs(String[] args) {
		// A null args gives the defaults: application id "ELO EasyAPI", everything else null.
		ELOIXConfig ret = new ELOIXConfig();
		if (args == null)
			return ret;

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// One "/" or "-" is stripped, then one more "-": "/x", "-x" and "--x" all give "x",
			// while "//x" stays "/x" and matches nothing.
			if (arg.startsWith("/") || arg.startsWith("-"))
				arg = arg.substring(1);
			if (arg.startsWith("-"))
				arg = arg.substring(1);

			// A switch given last without its value is ignored.
			String value = (i + 1 < args.length) ? args[i + 1] : null;
			// Only the last element has no successor, so breaking here ends the loop.
			if (value == null)
				break;

			// Each known switch consumes its value with i++. An unknown one does not, so its value
			// is checked as a switch in the next round. A repeated switch overwrites the earlier
			// value.
			if (arg.equalsIgnoreCase("ixurl")) {
				ret.setRepositoryUrl(value); i++;
			} else if (arg.equalsIgnoreCase("ixuser")) {
				ret.setUserName(value); i++;
			} else if (arg.equalsIgnoreCase("ixpass")) {
				ret.setPassword(value); i++;
			} else if (arg.equalsIgnoreCase("appid")) {
				ret.setApplicationID(value); i++;
			} else if (arg.equalsIgnoreCase("language")) {
				ret.setLanguage(value); i++;
			} else if (arg.equalsIgnoreCase("country")) {
				ret.setCountry(value); i++;
			} else if (arg.equalsIgnoreCase("runas")) {
				ret.setRunAs(value); i++;
			} else if (arg.equalsIgnoreCase("ticket")) {
				ret.setTicketId(value); i++;
			}
		}
		return ret;
	}

	/**
	 * Shallow copy; all fields are immutable strings, so the copy can be changed freely.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			// Cannot happen, as this class implements Cloneable.
			throw new InternalError(ex);
		}
	}

	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getRunAs() {
		return runAs;
	}

	public void setRunAs(String runAs) {
		this.runAs = runAs;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
}
