/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package de.elo.utils;

import java.util.Calendar;
import java.util.Date;

/** Integer dates of the repository, read by the stand-in as minutes since 1900-01-01 00:00 local time. */
public class EloDate {

    public static Date toDate(int eloDate) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        cal.add(Calendar.MINUTE, eloDate);
        return cal.getTime();
    }
}
