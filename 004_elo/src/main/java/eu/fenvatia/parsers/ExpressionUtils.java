package eu.fenvatia.parsers;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Conversions between the value types of expressions and dictionaries. None of these methods
 * throws a checked exception; a value that does not convert gives null (or false).
 */
public class ExpressionUtils
{
	/** Delimiter of the values of a multi-value index field. */
	static final String MULTI_VALUE_DELIMITER = "¶";

	/** Form of a Date turned into text: the ISO form ELO index fields read. */
	static final String DATE_FORMAT = "yyyyMMddHHmmss";

	private static final Pattern INTEGER = Pattern.compile("-?\\d+");

	/**
	 * null gives null. Arrays and collections give their items joined with "¶" (the multi-value
	 * form), a Date its "yyyyMMddHHmmss" form, a Double or Float its plain form without trailing
	 * zeros (5.0 gives "5").
	 */
	public static String convertToString(Object value) {
		if (value == null)
			return null;
		if (value instanceof String)
			return (String) value;
		if (value instanceof Date)
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// BigDecimal.valueOf throws on NaN and infinity, so these keep their Double text.
			if (Double.isNaN(d) || Double.isInfinite(d))
				return value.toString();
			// valueOf goes through Double.toString, so 0.1 gives "0.1", and toPlainString avoids
			// exponents: 1e20 gives "100000000000000000000".
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		if (value instanceof Object[])
			return join(Arrays.asList((Object[]) value), MULTI_VALUE_DELIMITER);
		if (value instanceof Collection)
			return join((Collection<?>) value, MULTI_VALUE_DELIMITER);
		return value.toString();
	}

	/**
	 * true for Boolean.TRUE, a number other than 0 and the texts "true", "yes", "on", "y" and a
	 * number other than 0 (case ignored); false for anything else, null included.
	 */
	public static boolean convertToBool(Object value) {
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0d;
		String s = convertToString(value).trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("y"))
			return true;
		Double d = convertToDouble(s);
		return d != null && d != 0d;
	}

	/**
	 * Numbers are cut to their integer part ("12.7" gives 12), Boolean gives 1 or 0. null, empty
	 * text and text that is no number give null.
	 */
	public static Integer convertToInt(Object value) {
		if (value == null)
			return null;
		if (value instanceof Integer)
			return (Integer) value;
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		String s = convertToString(value).trim();
		// Plain integer text that overflows int, such as "99999999999", gives null rather than
		// falling through to the double path.
		if (INTEGER.matcher(s).matches()) {
			try {
				return Integer.valueOf(s);
			}
			catch (NumberFormatException ex) {
				return null;
			}
		}
		// Decimal text is cut toward zero: "-12.7" gives -12.
		Double d = convertToDouble(s);
		return d == null ? null : d.intValue();
	}

	/**
	 * Text is read with "." as decimal separator; a single "," is taken as the separator when
	 * there is no "." ("12,5" gives 12.5). Boolean gives 1 or 0; what does not convert gives null.
	 */
	public static Double convertToDouble(Object value) {
		if (value == null)
			return null;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1d : 0d;
		String s = convertToString(value).trim();
		// A comma becomes the separator only when there is no "." and at most one ",". "1,234.5"
		// and "1,2,3" keep their commas and fail to parse.
		if (s.indexOf('.') < 0 && s.indexOf(',') == s.lastIndexOf(','))
			s = s.replace(',', '.');
		// Requiring a trailing digit rejects text Double.valueOf would accept, such as "5d", "5f",
		// "NaN" and "Infinity".
		if (s.isEmpty() || !Character.isDigit(s.charAt(s.length() - 1)))
			return null;
		try {
			return Double.valueOf(s);
		}
		catch (NumberFormatException ex) {
			return null;
		}
	}

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * true for an optional minus followed by digits only ("12", "-3"); false for decimals, blanks
	 * and null.
	 */
	public static boolean isNumeric(String s) {
		return s != null && INTEGER.matcher(s).matches();
	}

	/** Null items become empty text; a null array gives "". */
	public static String join(String[] items, String delimiter) {
		return items == null ? "" : join(Arrays.asList(items), delimiter);
	}

	/** Items are turned into text by convertToString, null items into empty text. */
	public static String join(Collection<?> items, String delimiter) {
		if (items == null)
			return "";
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			// The delimiter goes before every item but the first, so null items keep their place:
			// [a, null, b] gives "a¶¶b".
			if (!first)
				sb.append(delimiter);
			first = false;
			String s = convertToString(item);
			if (s != null)
				sb.append(s);
		}
		return sb.toString();
	}

	/** The items without repeats, in the order they first occur (compared with case). */
	public static Object[] distinct(String[] items) {
		if (items == null)
			return new Object[0];
		// LinkedHashSet keeps the first occurrence's order, and a null item is kept once.
		return new LinkedHashSet<Object>(Arrays.asList(items)).toArray();
	}

	/**
	 * A Date is written with the SimpleDateFormat pattern, a number with the DecimalFormat pattern
	 * ("." as decimal separator); anything else as by convertToString.
	 */
	public static String toString(Object value, String format) {
		if (value instanceof Date)
			return new SimpleDateFormat(format).format((Date) value);
		if (value instanceof Number)
			return new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
		return convertToString(value);
	}
}
