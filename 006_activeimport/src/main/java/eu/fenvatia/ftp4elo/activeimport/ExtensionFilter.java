package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * File name filter for the "extensions" of the import actions. A pattern is one of
 * <ul>
 * <li>a glob with <code>*</code> (any characters) and <code>?</code> (one character), matched
 * against the whole name, e.g. <code>*.xml</code>;</li>
 * <li>a suffix starting with a dot, e.g. <code>.sf_export_finished</code>;</li>
 * <li><code>?</code> followed by an exact file name, e.g. <code>?scan1.pdf</code> (the loop-back
 * of XMLImportAction runs the previous action this way for one document file); a <code>?</code>
 * alone matches nothing;</li>
 * <li>any other text: an exact file name.</li>
 * </ul>
 * One string may hold several patterns separated by "|", e.g. <code>*.ps|*.gs</code> (not an exact
 * name given with "?", which is taken as a whole).
 */
public class ExtensionFilter implements FilenameFilter {
	/** accept() only tells whether a name matches */
	public static final int MODE_FILTER = 0;
	/**
	 * accept() also counts each file (not directory) under the first pattern it matches, see
	 * getCounters()
	 */
	public static final int MODE_COUNT = 1;

	/** per pattern entry its alternatives; null entries match nothing */
	private final Pattern[][] m_patterns;
	/**
	 * MODE_FILTER or MODE_COUNT; any other value behaves like MODE_FILTER.
	 */
	private final int m_mode;
	/**
	 * There is one counter per pattern entry, and its index matches m_patterns.
	 */
	private final int[] m_counters;

	/**
	 * @param patterns patterns separated by "|"
	 * @param ignoreCase TRUE to compare the names case-insensitively
	 */
	public ExtensionFilter(String patterns, boolean ignoreCase) {
		this(splitPatterns(patterns), ignoreCase, MODE_FILTER);
	}

	/**
	 * @param patterns the patterns; each entry may again hold alternatives separated by "|"
	 * @param ignoreCase TRUE to compare the names case-insensitively
	 */
	public ExtensionFilter(String[] patterns, boolean ignoreCase) {
		this(patterns, ignoreCase, MODE_FILTER);
	}

	/**
	 * @param patterns the patterns; each entry may again hold alternatives separated by "|"
	 * @param ignoreCase TRUE to compare the names case-insensitively
	 * @param mode MODE_FILTER or MODE_COUNT
	 */
	public ExtensionFilter(String[] patterns, boolean ignoreCase, int mode) {
		m_patterns = compile(patterns, ignoreCase);
		m_mode = mode;
		m_counters = new int[m_patterns.length];
	}

	@Override
	public boolean accept(File dir, String name) {
		int index = indexOf(m_patterns, name);
		if (index < 0) {
			return false;
		}
		if (m_mode == MODE_COUNT) {
			// In count mode, directories are rejected and not counted, whereas filter mode accepts
			// a matching directory.
			if (new File(dir, name).isDirectory()) {
				return false;
			}
			// The increment and the copy in getCounters share this lock, so concurrent accept
			// calls lose no count.
			synchronized (m_counters) {
				m_counters[index]++;
			}
		}
		return true;
	}

	/**
	 * @return in MODE_COUNT, per pattern entry the number of files whose first matching entry it
	 *         was; a file is counted once
	 */
	public int[] getCounters() {
		synchronized (m_counters) {
			// This returns a copy, so callers cannot change the counters.
			return m_counters.clone();
		}
	}

	/**
	 * Matches one name against a list of patterns.
	 *
	 * @param dir the directory of the file (not used for the match)
	 * @param name the file name
	 * @param patterns the patterns; each entry may hold alternatives separated by "|"
	 * @param ignoreCase TRUE to compare case-insensitively
	 * @return the index of the first matching entry, or -1
	 */
	public static int checkFilter(File dir, String name, String[] patterns, boolean ignoreCase) {
		// The patterns are compiled on every call, and dir plays no part in the match.
		return indexOf(compile(patterns, ignoreCase), name);
	}

	private static int indexOf(Pattern[][] patterns, String name) {
		if (name == null) {
			return -1;
		}
		// The first matching entry wins, so a name that matches entries 0 and 2 counts only for
		// entry 0.
		for (int i = 0; i < patterns.length; i++) {
			for (Pattern p : patterns[i]) {
				if (p != null && p.matcher(name).matches()) {
					return i;
				}
			}
		}
		return -1;
	}

	private static String[] splitPatterns(String patterns) {
		if (patterns == null) {
			return new String[0];
		}
		// The exact-name check comes before the split, so "?a|b.pdf" stays one name, "a|b.pdf".
		if (isExactName(patterns)) {
			return new String[] { patterns };
		}
		return patterns.split("\\|");
	}

	private static boolean isExactName(String pattern) {
		String t = pattern.trim();
		// The length must be over 1, so a lone "?" is not an exact name. compilePattern makes it
		// match nothing.
		return t.length() > 1 && t.charAt(0) == '?';
	}

	private static Pattern[][] compile(String[] patterns, boolean ignoreCase) {
		if (patterns == null) {
			return new Pattern[0][];
		}
		// UNICODE_CASE makes non-ASCII letters compare case-insensitively too; CASE_INSENSITIVE
		// alone covers only ASCII.
		int flags = ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
		Pattern[][] ret = new Pattern[patterns.length][];
		for (int i = 0; i < patterns.length; i++) {
			String[] alternatives = splitPatterns(patterns[i]);
			ret[i] = new Pattern[alternatives.length];
			for (int j = 0; j < alternatives.length; j++) {
				ret[i][j] = compilePattern(alternatives[j], flags);
			}
		}
		return ret;
	}

	/**
	 * @return the regular expression for one pattern, or null if it matches nothing
	 */
	private static Pattern compilePattern(String pattern, int flags) {
		String t = pattern.trim();
		// Empty alternatives, such as the middle of "*.xml||*.ps", match nothing instead of
		// matching the empty name.
		if (t.length() == 0 || t.equals("?")) {
			return null;
		}
		if (isExactName(t)) {
			// The name after "?" is quoted, so "?" and "*" inside it are literal.
			return Pattern.compile(Pattern.quote(t.substring(1)), flags);
		}
		if (t.indexOf('*') >= 0 || t.indexOf('?') >= 0) {
			StringBuilder regex = new StringBuilder();
			StringBuilder literal = new StringBuilder();
			// Runs of literal text are quoted and the wildcards translated, e.g. "a?c*.x" gives
			// \Qa\E.\Qc\E.*\Q.x\E.
			for (char c : t.toCharArray()) {
				if (c == '*' || c == '?') {
					if (literal.length() > 0) {
						regex.append(Pattern.quote(literal.toString()));
						literal.setLength(0);
					}
					regex.append(c == '*' ? ".*" : ".");
				} else {
					literal.append(c);
				}
			}
			if (literal.length() > 0) {
				regex.append(Pattern.quote(literal.toString()));
			}
			// DOTALL lets "*" and "?" also match line terminators inside a name.
			return Pattern.compile(regex.toString(), flags | Pattern.DOTALL);
		}
		if (t.startsWith(".")) {
			// A suffix matches at the end of the name, and the bare suffix itself counts as a
			// name: ".xml" matches ".xml" and "a.xml".
			return Pattern.compile(".*" + Pattern.quote(t), flags | Pattern.DOTALL);
		}
		// Plain text must equal the whole name.
		return Pattern.compile(Pattern.quote(t), flags);
	}
}
