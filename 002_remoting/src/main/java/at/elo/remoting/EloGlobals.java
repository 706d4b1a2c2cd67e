/*
 * Holds global settings and reports whether the current moment lies after the valid-through day.
 */
package at.elo.remoting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EloGlobals {

	public static String VERSION = "1.14.20251015";
	public static String VALID_THROUGH = "20350531";
	public static int MAX_USER_SESSIONS = -1;

	public static boolean isExpired() {
		boolean ret = false;
		Date dat = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			// The parsed value is midnight at the start of that day, and a value that cannot be
			// parsed counts as expired.
			Date dat1 = sdf.parse(EloGlobals.VALID_THROUGH);
			if (dat.after(dat1)) {
				ret = true;
			}
		} catch (ParseException e) {
			ret = true;
		}
		return ret;
	}

}
