package eu.fenvatia.ftp4elo.activeimport.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Formats and converts cell values for the given locales (language tags such as "de-DE" or
 * "de_DE"; null or empty entries stand for the default locale). Numbers are written with the
 * first locale; text is parsed with each locale in turn.
 */
public class ExcelValueHelper {

	private final ArrayList<Locale> locales = new ArrayList<Locale>();

	public ExcelValueHelper(String[] localeNames) {
		if (localeNames != null) {
			for (String name : localeNames) {
				// "de_DE" and "de-DE" give the same Locale; blank or null entries give the default
				// locale.
				Locale loc = ((name == null) || name.trim().isEmpty()) ? Locale.getDefault()
						: Locale.forLanguageTag(name.trim().replace('_', '-'));
				// Duplicates are dropped so each locale is tried once, in first-seen order.
				if (!locales.contains(loc))
					locales.add(loc);
			}
		}
		// The list is never empty, so locales.get(0) in format always exists.
		if (locales.isEmpty())
			locales.add(Locale.getDefault());
	}

	/**
	 * Writes the number without grouping, rounded to the 15 significant digits a double holds
	 * (so 0.1 read from a cell is written "0.1", not its binary expansion), with the decimal
	 * separator of the first locale.
	 */
	public String format(BigDecimal value) {
		// Example: 0.1 from a cell is 0.1000000000000000055511151231257827… as a BigDecimal.
		// Rounding to 15 digits and stripping zeros gives 0.1.
		BigDecimal v = value.round(new MathContext(15, RoundingMode.HALF_UP)).stripTrailingZeros();
		// stripTrailingZeros turns 100 into 1E+2 (scale -2); scale 0 brings back a plain 100.
		if (v.scale() < 0)
			v = v.setScale(0);
		DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(locales.get(0)));
		// Exactly the remaining fraction digits are allowed, so nothing is cut off or padded.
		df.setMaximumFractionDigits(Math.max(v.scale(), 0));
		return df.format(v);
	}

	/**
	 * Converts a value to the column type; throws when it does not fit, e.g. text that is no
	 * number for a Numeric column.
	 */
	public Object changeType(Object value, ExcelCellType type) throws Exception {
		if ((value == null) || (type == null))
			return value;

		switch (type) {
			case String:
				return (value instanceof BigDecimal) ? format((BigDecimal)value) : value.toString();
			case Numeric:
				if (value instanceof BigDecimal)
					return value;
				if (value instanceof Date)
					return new BigDecimal(DateUtil.getExcelDate((Date)value));
				return parseNumber(value.toString());
			case Date:
				if (value instanceof Date)
					return value;
				if (value instanceof BigDecimal)
					return DateUtil.getJavaDate(((BigDecimal)value).doubleValue());
				return parseDate(value.toString());
			case Boolean:
				if (value instanceof Boolean)
					return value;
				String s = value.toString().trim();
				if (s.equalsIgnoreCase("true") || s.equals("1"))
					return Boolean.TRUE;
				if (s.equalsIgnoreCase("false") || s.equals("0"))
					return Boolean.FALSE;
				// Any other text falls through to the exception below.
				break;
			default:
				return value;
		}
		throw new Exception("Cannot convert \"" + value + "\" to " + type);
	}

	private BigDecimal parseNumber(String text) throws Exception {
		String s = text.trim();
		for (Locale loc : locales) {
			NumberFormat nf = NumberFormat.getNumberInstance(loc);
			if (nf instanceof DecimalFormat)
				((DecimalFormat)nf).setParseBigDecimal(true);
			ParsePosition pos = new ParsePosition(0);
			Number n = nf.parse(s, pos);
			// The whole trimmed text must be consumed, so "12abc" is rejected rather than read as
			// 12, and empty text never matches.
			if ((n != null) && (pos.getIndex() == s.length()) && (s.length() > 0))
				return (n instanceof BigDecimal) ? (BigDecimal)n : new BigDecimal(n.toString());
		}
		throw new Exception("Not a number: \"" + text + "\"");
	}

	private Date parseDate(String text) throws Exception {
		String s = text.trim();
		for (Locale loc : locales) {
			// For each locale SHORT is tried before MEDIUM, and all styles of one locale come
			// before the next locale.
			for (int style : new int[] { DateFormat.SHORT, DateFormat.MEDIUM }) {
				DateFormat df = DateFormat.getDateInstance(style, loc);
				// Strict parsing rejects impossible dates such as February 31 instead of rolling
				// them over.
				df.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date d = df.parse(s, pos);
				if ((d != null) && (pos.getIndex() == s.length()))
					return d;
			}
		}
		throw new Exception("Not a date: \"" + text + "\"");
	}
}
