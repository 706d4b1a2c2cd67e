/*
 * Converts between java.util.Date, the library's integer dates and ISO date strings. It also
 * parses compact date strings and falls back to a caller-supplied default when the input is empty.
 */
package eu.fenvatia.elo.easyapi.utils;

import de.elo.utils.EloDate;
import de.elo.utils.ISODate;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils
{
	public static Date convertELODate(int elodate) {
		return EloDate.toDate(elodate);
	}
	
	public static String getISODate(Date javaDate) {
		Locale locale = Locale.getDefault();
		// Only the calendar's time zone is used, and a calendar built for a locale takes the
		// default time zone.
		GregorianCalendar cal = new GregorianCalendar(locale);
		return ISODate.parseDate(javaDate, cal.getTimeZone());
	}
	
	public static String currentISODate() {
		return getISODate(new Date());
	}
	
	public static Date parseDate(String datin) {
		return parseDate(datin, new Date());
	}	
	
	public static Date parseDate(String datin, Date def) {
		
		 Locale locale = Locale.getDefault();
		 SimpleDateFormat fmtLong = new SimpleDateFormat("yyyyMMddHHmmss", locale);
		 SimpleDateFormat fmtShort = new SimpleDateFormat("yyyyMMdd", locale);
		 
		 Date res = null;
		 
		 if (StringUtils.isEmptyString(datin)) {
			 res = def;
		 }
		 else {
			 // An 8-character input is read as yyyyMMdd and any other length as yyyyMMddHHmmss.
			 // Parsing with a ParsePosition returns null on failure instead of throwing. The
			 // default is used only for input that StringUtils reports as empty, and the
			 // one-argument overload uses the current time as that default.
			 if (datin.length() == "00000000".length()) {
				 res = fmtShort.parse(datin, new ParsePosition(0));
			 }
			 else {
				 res = fmtLong.parse(datin, new ParsePosition(0));
			 }
		 }
		 
		 return res;
	}
	
}
