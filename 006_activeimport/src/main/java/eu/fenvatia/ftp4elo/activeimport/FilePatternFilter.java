package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;

/**
 * File name filter with full glob patterns (<code>*</code>, <code>?</code>, <code>[abc]</code>,
 * <code>{csv,txt}</code>, as java.nio.file.FileSystem.getPathMatcher("glob:...")), matched against
 * the file name. Several patterns are separated by "|", e.g. <code>export_[0-9]*.csv|*.txt</code>.
 */
public class FilePatternFilter implements FilenameFilter {
	private final ArrayList<PathMatcher> m_matchers = new ArrayList<PathMatcher>();
	private final boolean m_ignoreCase;

	/**
	 * @param patterns glob patterns separated by "|"
	 * @param ignoreCase TRUE to compare the names case-insensitively
	 */
	public FilePatternFilter(String patterns, boolean ignoreCase) {
		m_ignoreCase = ignoreCase;
		if (patterns != null) {
			for (String pattern : patterns.split("\\|")) {
				String p = pattern.trim();
				if (p.length() > 0) {
					if (ignoreCase) {
						// Pattern and name are both lower-cased with Locale.ROOT. This also lowers
						// bracket ranges, so "[A-Z]" matches like "[a-z]".
						p = p.toLowerCase(Locale.ROOT);
					}
					// An invalid glob fails here, in the constructor, with PatternSyntaxException.
					m_matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + p));
				}
			}
		}
	}

	@Override
	public boolean accept(File dir, String name) {
		if (name == null) {
			return false;
		}
		Path path;
		try {
			// A name that the default file system refuses as a path is rejected instead of
			// throwing from accept.
			path = Paths.get(m_ignoreCase ? name.toLowerCase(Locale.ROOT) : name);
		} catch (InvalidPathException ex) {
			return false;
		}
		// A name passes if any one pattern matches it.
		for (PathMatcher matcher : m_matchers) {
			if (matcher.matches(path)) {
				return true;
			}
		}
		return false;
	}
}
