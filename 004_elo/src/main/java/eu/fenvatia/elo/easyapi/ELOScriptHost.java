package eu.fenvatia.elo.easyapi;

import java.io.File;

/**
 * The scripting side of one IX session: hands out the ELOas client ({@link ELOASScript}) that
 * runs rulesets for the session's repository.
 */
public class ELOScriptHost {

	private final ELOIXWrapper ixWrapper;

	/**
	 * @param ixWrapper the session; rulesets get the id of its user from the caller
	 * @param tempDir working folder of the session; not used, as rulesets run on the ELOas server
	 */
	public ELOScriptHost(ELOIXWrapper ixWrapper, File tempDir) {
		this.ixWrapper = ixWrapper;
	}

	/**
	 * An ELOas client for the session, found from the session's IX URL or its setting (see
	 * {@link ELOASScript}).
	 */
	public ELOASScript getASScript() {
		// A new client on each call, built from the repository URL the session config holds at
		// that moment.
		return new ELOASScript(ixWrapper.getConfig().getRepositoryUrl());
	}
}
