package eu.fenvatia.elo.easyapi;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Date conversions for IX search options.
 */
public class ELODateUtils {

	/**
	 * The UTC zone is required to format an Instant. The formatter is immutable, so one shared
	 * instance serves all threads.
	 */
	private static final DateTimeFormatter TSTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd.HH.mm.ss").withZone(ZoneOffset.UTC);

	private ELODateUtils() {
	}

	/**
	 * ELO timestamp of the date in UTC, e.g. "2024.01.31.14.05.09".
	 */
	public static String getTimestamp(Date date) {
		return TSTAMP_FORMAT.format(date.toInstant());
	}
}
