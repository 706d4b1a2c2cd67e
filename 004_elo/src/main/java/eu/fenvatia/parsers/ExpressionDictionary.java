package eu.fenvatia.parsers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The variables an expression can use, keyed by the variable name written with its delimiters:
 * "{meta}", "[mapped]", "&lt;variable&gt;". Keys are found without regard to case ("{Table::Col}"
 * finds "{table::col}") and keep the case of the first put; a later put under another case
 * replaces the value only. Values may be anything (String, String[], Object[], Date, Integer ...).
 */
public class ExpressionDictionary extends TreeMap<String, Object>
{
	private static final long serialVersionUID = 2862713150946183207L;

	public ExpressionDictionary() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * A new, changeable map of the entries with their values as text (by
	 * ExpressionUtils.convertToString), e.g. for a process environment. Keys compare with case
	 * there; entries whose value is null are left out.
	 */
	public Map<String, String> toStringMap() {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> entry : entrySet()) {
			String value = ExpressionUtils.convertToString(entry.getValue());
			if (value != null)
				ret.put(entry.getKey(), value);
		}
		return ret;
	}
}
