/*
 * Builds time-stamped PDF file names for reports.
 */
package com.milefen.log.alert.report;

import org.joda.time.DateTimeUtils;
import org.joda.time.format.DateTimeFormat;

public class ReportUtils {

	/**
	 * The report's name made safe for a file, then the time: "Daily errors" gives
	 * "Daily_errors_20260304_101530.pdf".
	 */
	public static String makeReportFilename(String name) {
		// Every run of non-word characters becomes a single underscore; the time comes from Joda's
		// current-time source in the default zone, so tests can fix it through DateTimeUtils.
		return name.replaceAll("\\W+", "_") + "_" + DateTimeFormat.forPattern("yyyyMMdd_HHmmss").print(DateTimeUtils.currentTimeMillis()) + ".pdf";
	}
}
