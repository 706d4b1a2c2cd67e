package eu.fenvatia.parsers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The variables an expression can use, keyed by the variable name written with its delimiters:
 * "{meta}", "[mapped]", "&lt;variable&gt;". Keys compare with case: "[amount]" (a stored object's
 * key, put lower-case) and "[AMOUNT]" (a mapped value) are two entries. Values may be anything
 * (String, String[], Object[], Date, Integer ...).
 */
public class ExpressionDictionary extends TreeMap<String, Object>
{
	/**
	 * Kept fixed so serialized dictionaries stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 2862713150946183207L;

	/**
	 * A new, changeable map of the entries with their values as text (by
	 * ExpressionUtils.convertToString), e.g. for a process environment; entries whose value is null
	 * are left out.
	 */
	public Map<String, String> toStringMap() {
		// Keeps the sorted key order of this map.
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> entry : entrySet()) {
			String value = ExpressionUtils.convertToString(entry.getValue());
			// A value that converts to null is left out rather than put as null.
			if (value != null)
				ret.put(entry.getKey(), value);
		}
		return ret;
	}
}
