/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package de.elo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Repository date text "yyyyMMddHHmmss" (shorter forms such as "yyyyMMdd" are read too). */
public class ISODate {

    private static final String PATTERN = "yyyyMMddHHmmss";

    /** Date as repository text; null for null. */
    public static String parseDate(Date date, TimeZone tz) {
        if (date == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN);
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

    /** Repository text (digits, separators ignored) as date; null for null, empty or unreadable text. */
    public static Date toDate(String iso, TimeZone tz) {
        if (iso == null) return null;
        String digits = iso.replaceAll("[^0-9]", "");
        if (digits.length() < 8) return null;
        digits = (digits + "000000").substring(0, PATTERN.length());
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN);
        sdf.setTimeZone(tz);
        sdf.setLenient(false);
        try {
            return sdf.parse(digits);
        } catch (ParseException e) {
            return null;
        }
    }
}
