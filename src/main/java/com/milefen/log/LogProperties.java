/*
 * Reads the log server's settings from system properties on every call, so a property changed at
 * run time applies from the next call on.
 */
package com.milefen.log;

import org.apache.log4j.Logger;

/**
 * Settings of the log server, each read from a system property with a default.
 */
public class LogProperties {

	private static final Logger LOGGER = Logger.getLogger(LogProperties.class);

	/**
	 * Date formats tried on each line, as DateTimeExtractor reads them.
	 */
	public static final String[] FORMATS = {
		"yyyy-MM-dd HH:mm:ss,SSS",
		"yyyy-MM-dd HH:mm:ss.SSS",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy/MM/dd HH:mm:ss",
		"dd/MM/yyyy HH:mm:ss",
		"dd-MMM-yyyy HH:mm:ss",
		"MMM dd HH:mm:ss",
		"char:[ dd/MMM/yyyy:HH:mm:ss",
		"HH:mm:ss",
		"UNIX_LONG"
	};

	/**
	 * Integer.getInteger falls back to the default when the property is missing or is not a valid
	 * integer; the other int getters work the same way.
	 */
	public static int getBucketLineLength() {
		return Integer.getInteger("dw.bucket.lines", 100);
	}

	public static int getMaxTailDequeueDays() {
		return Integer.getInteger("dw.tail.dequeue.days", 2);
	}

	public static int getTimeExtractLimit() {
		return Integer.getInteger("time.extract.limit", 256);
	}

	public static String getReportDir() {
		return System.getProperty("report.dir", "reports");
	}

	public static int getMaxReplayEventsStoreOnServer() {
		return Integer.getInteger("replay.max.events", 10000);
	}

	public static int getAggReplayDropThreshold() {
		return Integer.getInteger("replay.drop.threshold", 5000);
	}

	public static int getReplayThrottleOff() {
		return Integer.getInteger("replay.throttle.off", 5000);
	}

	public static boolean isTestDebugMode() {
		// Boolean.getBoolean is true only when test.debug is set to "true", in any letter case.
		return Boolean.getBoolean("test.debug");
	}

	public static void logTest(Class<?> source, String msg) {
		// Logged at INFO, with the source's simple class name before the message.
		LOGGER.info("TEST " + source.getSimpleName() + " " + msg);
	}

	public static int getDefautTopLimit() {
		return Integer.getInteger("top.limit", 10);
	}

	public static int getMaxSeriesTotal() {
		return Integer.getInteger("max.series.total", 10000);
	}
}
