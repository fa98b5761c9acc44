/*
 * Holds shared Joda-Time formatters and a helper that floors a time to the start of its hour.
 */
package com.milefen.common;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtil {

	/**
	 * Joda formatters are immutable and thread safe, so these shared instances may be used from
	 * any thread.
	 */
	public static final DateTimeFormatter shortDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
	public static final DateTimeFormatter shortTimeFormat = DateTimeFormat.forPattern("HH:mm:ss");
	public static final DateTimeFormatter shortDateTimeFormat2 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
	public static final DateTimeFormatter shortDateTimeFormat4 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Drops minutes, seconds and millis in the default time zone.
	 */
	public static long convertToTopOfTheHour(long time) {
		// Example: a local time of 10:15:30.123 gives 10:00:00.000 on the same day, returned as
		// epoch millis.
		return new DateTime(time).hourOfDay().roundFloorCopy().getMillis();
	}
}
