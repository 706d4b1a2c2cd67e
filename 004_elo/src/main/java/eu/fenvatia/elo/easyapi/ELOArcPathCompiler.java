package eu.fenvatia.elo.easyapi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

/**
 * Compiles one ELO auto-filing definition ("Indexaufbau") of a mask against the keywording of a
 * Sord. A definition is a chain of terms joined by "+":
 * <ul>
 * <li>{@code [text]}: fixed text, e.g. {@code [¶Invoices¶]};</li>
 * <li>{@code Lx}: the value of index line x of the Sord, counted from 1 in the order of its keys
 * (the first value of a multi-value line, empty when the line is missing or empty);</li>
 * <li>{@code Lx(s,n)}: n characters of it from position s (counted from 1); {@code Lx(s)} from
 * position s to the end;</li>
 * <li>anything else is taken as fixed text.</li>
 * </ul>
 * The result is an archive path when it starts with "¶" (e.g. {@code [¶Invoices¶]+L2(1,4)}
 * gives "¶Invoices¶2024"), or a search "KEY=value" (e.g. {@code [CUSTNO=]+L1}).
 */
public class ELOArcPathCompiler {

	private static final Logger logger = LoggerFactory.getLogger(ELOArcPathCompiler.class);

	/**
	 * Group 1 is the line number, group 2 the start, and group 3 the count. Blanks are allowed
	 * inside the parentheses, as in "L2( 1 , 4 )".
	 */
	private static final Pattern LINE_TERM = Pattern.compile("[Ll](\\d+)(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?");

	public ELOArcPathCompiler() {
	}

	public String compile(String autoIndex, Sord sord) {
		StringBuilder sb = new StringBuilder();
		// A null definition counts as empty and yields "". Terms are trimmed, so blanks around '+'
		// do not count, but blanks inside brackets do.
		for (String raw : splitTerms(autoIndex == null ? "" : autoIndex.trim())) {
			String term = raw.trim();
			Matcher m = LINE_TERM.matcher(term);
			// Brackets are tested first, so "[L1]" is the literal text "L1".
			if (term.startsWith("[") && term.endsWith("]")) {
				sb.append(term, 1, term.length() - 1);
			} else if (m.matches()) {
				String value = lineValue(sord, Integer.parseInt(m.group(1)));
				if (m.group(2) != null) {
					// Positions are clamped. For value "2024-05", (1,4) gives "2024", (6) gives
					// "05", (0,4) is treated as (1,4), and (10,2) gives "".
					int start = Math.min(Math.max(Integer.parseInt(m.group(2)) - 1, 0), value.length());
					int end = (m.group(3) == null) ? value.length() : Math.min(start + Integer.parseInt(m.group(3)), value.length());
					value = value.substring(start, end);
				}
				sb.append(value);
			} else {
				sb.append(term);
			}
		}
		if (logger.isDebugEnabled())
			logger.debug("Auto index " + autoIndex + " -> " + sb);
		return sb.toString();
	}

	/** Splits at "+" outside brackets and parentheses. */
	private static List<String> splitTerms(String def) {
		List<String> ret = new ArrayList<String>();
		int depth = 0, start = 0;
		for (int i = 0; i < def.length(); i++) {
			char c = def.charAt(i);
			if (c == '[' || c == '(')
				depth++;
			else if ((c == ']' || c == ')') && depth > 0)
				depth--;
			else if (c == '+' && depth == 0) {
				ret.add(def.substring(start, i));
				start = i + 1;
			}
		}
		ret.add(def.substring(start));
		return ret;
	}

	private static String lineValue(Sord sord, int line) {
		// A null Sord or null keys behaves like a Sord with no index lines.
		ObjKey[] keys = (sord == null || sord.getObjKeys() == null) ? new ObjKey[0] : sord.getObjKeys();
		if (line < 1 || line > keys.length)
			return "";
		String[] data = keys[line - 1].getData();
		return (data == null || data.length == 0 || data[0] == null) ? "" : data[0];
	}
}
