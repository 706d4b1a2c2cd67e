/*
 * Parses and tests date ranges written as compact timestamps separated by three dots. getDateRange
 * makes one Date per part. isInDateRange treats a single date as an open-ended lower bound and two
 * dates as an interval.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class EWSUtils {
    public static Date[] getDateRange(String text) throws ParseException {
        ArrayList<Date> ret = new ArrayList<Date>();
        String[] parts = text.split(Pattern.quote("..."));
        // SimpleDateFormat parses in the JVM default time zone.
        SimpleDateFormat sdfIso = new SimpleDateFormat("yyyyMMddHHmmss");
        for(int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Short values are right-padded with zeros up to the 14-digit form. An 8-digit day
            // value gets six zeros, which means midnight at the start of that day.
            while(part.length() < 14) {
                part += "0";
            }
            Date d = sdfIso.parse(part);
            ret.add(d);
        }
        return ret.toArray(new Date[0]);
    }
    
    public static boolean isInDateRange(Date date, Date[] dateRange) {
        boolean ret = false;
        // An empty array matches no date, so ret stays false.
        if (dateRange.length == 1) {
            if (date.getTime() >= dateRange[0].getTime()) {
                ret = true;
            }
        } else if (dateRange.length >= 2) {
            // Both ends are inclusive; any dates after the second are ignored.
            if (date.getTime() >= dateRange[0].getTime() && date.getTime() <= dateRange[1].getTime()) {
                ret = true;
            }
        }
        return ret;
    }
}
