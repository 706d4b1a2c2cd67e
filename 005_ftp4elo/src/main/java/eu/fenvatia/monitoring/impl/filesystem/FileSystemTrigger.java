package eu.fenvatia.monitoring.impl.filesystem;

import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.monitoring.schema.Trigger;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raised while the directory holds files that match the extensions (patterns separated by "|" as
 * for ExtensionFilter, e.g. "*.err|*.errmissing") and are at least the minimum file age old.
 */
public class FileSystemTrigger extends Trigger {
	private static final Logger logger = LoggerFactory.getLogger(FileSystemTrigger.class);

	/** file names listed at most in the description */
	private static final int MAX_NAMES = 10;

	private File m_filePath;
	private String m_extensions;
	private int m_minFileAge = 0;

	public File getFilePath() {
		return m_filePath;
	}

	public void setFilePath(File value) {
		m_filePath = value;
	}

	public String getExtensions() {
		return m_extensions;
	}

	public void setExtensions(String value) {
		m_extensions = value;
	}

	/**
	 * @return seconds since the last change from which a matching file counts; 0 counts every file
	 */
	public int getMinFileAge() {
		return m_minFileAge;
	}

	public void setMinFileAge(int value) {
		m_minFileAge = value;
	}

	@Override
	public String check() {
		if (m_filePath == null || m_extensions == null || m_extensions.trim().length() == 0) {
			return null;
		}
		File[] files = m_filePath.listFiles(new ExtensionFilter(m_extensions, true));
		// listFiles returns null if the path is not a directory or cannot be read; the trigger
		// then stays quiet.
		if (files == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot list " + m_filePath + ", trigger not raised");
			}
			return null;
		}
		// A file counts only if it was last changed at or before this time. For example, with a
		// minimum age of 300, a file changed 2 minutes ago is left out.
		long limit = System.currentTimeMillis() - m_minFileAge * 1000L;
		int count = 0;
		StringBuilder names = new StringBuilder();
		for (File f : files) {
			// Directories whose names match are not counted.
			if (!f.isFile() || f.lastModified() > limit) {
				continue;
			}
			count++;
			// The total count includes every match, but only the first 10 names are listed,
			// followed once by ", ...".
			if (count <= MAX_NAMES) {
				names.append(count > 1 ? ", " : "").append(f.getName());
			} else if (count == MAX_NAMES + 1) {
				names.append(", ...");
			}
		}
		if (count == 0) {
			return null;
		}
		return count + " file(s) matching " + m_extensions + (m_minFileAge > 0 ? " older than " + m_minFileAge
				+ " s" : "") + " in " + m_filePath.getAbsolutePath() + ": " + names;
	}
}
