/*
 * Carries one replayed line with its path and line number; time is the only field that can change,
 * so toUTC can rewrite it in place.
 */
package com.milefen.log.search;

import org.joda.time.DateTimeZone;

/**
 * A matching line replayed to the subscriber, with its time.
 */
public class ReplayEvent {

	public final String path;
	public final int lineNumber;
	public long time;
	public final String line;

	public ReplayEvent(String path, int lineNumber, long time, String line) {
		this.path = path;
		this.lineNumber = lineNumber;
		this.time = time;
		this.line = line;
	}

	public void toUTC() {
		// Non-strict conversion, so local times in a daylight-saving gap are moved rather than
		// rejected.
		time = DateTimeZone.getDefault().convertLocalToUTC(time, false);
	}
}
