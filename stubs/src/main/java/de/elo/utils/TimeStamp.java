/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package de.elo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Change time stamp, as text "yyyy.MM.dd.HH.mm.ss". */
public class TimeStamp {

    private final Date date;

    private TimeStamp(Date date) { this.date = date; }

    public static TimeStamp now() { return new TimeStamp(new Date()); }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(date);
    }
}
