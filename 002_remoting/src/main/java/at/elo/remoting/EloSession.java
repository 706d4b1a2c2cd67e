/*
 * Holds one client's server-side state: a generated id, user name, API key, delimiter, search
 * offsets, last-activity time and an IX wrapper paired with a script host. create() assigns the id
 * and a private directory under the system temp folder. setIxWrapper keeps the script host bound
 * to that directory. destroy() logs the wrapper out and removes the directory.
 */
package at.elo.remoting;

import de.elo.utils.GUID;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOScriptHost;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class EloSession {

	/**
	 * Per-session map of search offsets, initially empty and replaceable through setSearchOffsets.
	 */
	private HashMap<String, Integer> searchOffsets = new HashMap<>();
	private String delimiter = "¶";
	private ELOIXWrapper ixWrapper = null;
	private String sessionId = null;
	private String userName = null;
	private ELOScriptHost scriptHost = null;
	private File tempDir = null;
	/**
	 * Epoch milliseconds, starting at construction time and updated only through setLastActivity.
	 */
	private long lastActivity = System.currentTimeMillis();
	private String apiKey;

	public static EloSession create() throws IOException {
		EloSession session = new EloSession();
		// The temporary file only serves to locate the system temp directory; it is deleted
		// straight away.
		File tempFile = File.createTempFile("ELOSOAP", "");
		if (tempFile.isFile()) {
			tempFile.delete();
		}
		// Hyphens and parentheses are stripped from the GUID so that the id can be embedded
		// directly in the directory name.
		session.sessionId = GUID.create().replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", "");
		session.tempDir = new File(tempFile.getParentFile(), "elosoap-" + session.sessionId);
		// An existing directory with the same name is reused as is.
		if (!session.tempDir.isDirectory()) {
			session.tempDir.mkdir();
		}
		return session;
	}

	/**
	 * Logs out before deleting the directory. Errors while deleting are ignored, and tempDir must
	 * already be set, which create() guarantees.
	 */
	public void destroy() {
		if (ixWrapper != null) {
			ixWrapper.logout();
			ixWrapper = null;
		}
		if (tempDir.isDirectory()) {
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (Exception e) {
			}
		}
	}

	public ELOIXWrapper getIxWrapper() {
		return ixWrapper;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	/**
	 * Returns a new Date on each call, built from lastActivity.
	 */
	public Date getLastAction() {
		Date dat = new Date();
		dat.setTime(lastActivity);
		return dat;
	}

	public ELOScriptHost getScriptHost() {
		return scriptHost;
	}

	public String getSessionId() {
		return sessionId;
	}

	public File getTempDir() {
		return tempDir;
	}

	public String getUserName() {
		return userName;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * The script host is created with the current tempDir, so that directory should be set first;
	 * passing null clears both the wrapper and the script host.
	 */
	public void setIxWrapper(ELOIXWrapper ixWrapper) {
		if (ixWrapper != null) {
			this.scriptHost = new ELOScriptHost(ixWrapper, this.getTempDir());
		} else {
			this.scriptHost = null;
		}
		this.ixWrapper = ixWrapper;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public HashMap<String, Integer> getSearchOffsets() {
		return searchOffsets;
	}

	public void setSearchOffsets(HashMap<String, Integer> searchOffsets) {
		this.searchOffsets = searchOffsets;
	}

	public void setLastActivity(long la) {
		this.lastActivity = la;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * True only for a non-null, non-empty key.
	 */
	public boolean hasApiKey() {
		if ((this.apiKey != null) && (this.apiKey.length() > 0)) {
			return true;
		}
		return false;
	}

}
