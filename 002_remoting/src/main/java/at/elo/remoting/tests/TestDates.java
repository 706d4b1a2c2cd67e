/*
 * Prints the current instant as a UTC timestamp, with dots between year, month, day, 24-hour hour,
 * minute and second.
 */
package at.elo.remoting.tests;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class TestDates
{
	public static void main(String[] args)
	{
		Date dat = new Date();
		
		ZonedDateTime zdd = dat.toInstant().atZone(ZoneId.of("UTC"));
		
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy.MM.dd.HH.mm.ss");
		
		String t = zdd.format(format);
		System.out.println(t);
	}
}
