/*
 * Shared Joda-Time formatters that turn dates into short weekday, month, day and year text; Joda
 * formatters are immutable and thread-safe, so these constants can be used from any thread.
 */
package com.evvitra.android.airshop.util;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeFormats {
	private DateTimeFormats() {
		// not constructable
	}
	
	/**
	 * Prints a short weekday name, a short month name and an unpadded day number, with names taken
	 * from the formatter's locale.
	 */
	public static final DateTimeFormatter DAY_OF_WEEK_SHORT_DATE =
		DateTimeFormat.forPattern("E, MMM d");
	
	public static final DateTimeFormatter DAY_OF_WEEK =
		DateTimeFormat.forPattern("E");

	public static final DateTimeFormatter DAY_OF_MONTH =
		DateTimeFormat.forPattern("d");
	
	public static final DateTimeFormatter MONTH_DAY_YEAR =
		DateTimeFormat.forPattern("MMM d, YYYY");

	public static final DateTimeFormatter MONTH_AND_DAY =
			DateTimeFormat.forPattern("MMM d");

	public static final DateTimeFormatter MONTH_NAME =
		DateTimeFormat.forPattern("MMM");
}
