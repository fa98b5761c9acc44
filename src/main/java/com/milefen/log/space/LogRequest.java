/*
 * Holds one search's settings, fixed at construction, along with a cancel flag and the time it was
 * made. Scanners read the time range and slot count to place lines in slots, and poll isCancelled
 * and isExpired to stop. getBucketWidth divides the range evenly among the slots.
 */
package com.milefen.log.space;

import com.milefen.log.search.Query;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

/**
 * A subscriber's search: its queries over a time range cut into equal slots, alive for its time
 * to live.
 */
public class LogRequest {

	private final String subscriber;
	private final List<Query> queries;
	private final long startTimeMs;
	private final long endTimeMs;
	private final int bucketCount;
	private final int timeToLiveMins;
	/**
	 * Taken when the request is built; expiry counts from here, not from the start of the range.
	 */
	private final long created = DateTimeUtils.currentTimeMillis();
	/**
	 * Volatile, so a cancel from another thread is seen by scanners polling isCancelled.
	 */
	private volatile boolean cancelled;
	public boolean verbose;

	public LogRequest(String subscriber, List<Query> queries, long startTimeMs, long endTimeMs, int bucketCount, int timeToLiveMins) {
		this.subscriber = subscriber;
		this.queries = queries;
		this.startTimeMs = startTimeMs;
		this.endTimeMs = endTimeMs;
		this.bucketCount = bucketCount;
		this.timeToLiveMins = timeToLiveMins;
	}

	public String subscriber() {
		return subscriber;
	}

	public long getStartTimeMs() {
		return startTimeMs;
	}

	public long getEndTimeMs() {
		return endTimeMs;
	}

	public DateTime getStartTime() {
		return new DateTime(startTimeMs);
	}

	public DateTime getEndTime() {
		return new DateTime(endTimeMs);
	}

	public List<Query> queries() {
		return queries;
	}

	public Query query(int pos) {
		return queries.get(pos);
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isExpired() {
		// Multiplying by the long 60000L keeps the product from overflowing int for large
		// time-to-live values.
		return DateTimeUtils.currentTimeMillis() > created + timeToLiveMins * 60000L;
	}

	/**
	 * Whether the time falls in the width from from up to, not including, to.
	 */
	public boolean isBucketWidthHit(long time, long from, long to) {
		return time >= from && time < to;
	}

	public int getTimeToLiveMins() {
		return timeToLiveMins;
	}

	public int getBucketCount() {
		return bucketCount;
	}

	/**
	 * The width of each slot, at least 1 ms.
	 */
	public long getBucketWidth() {
		// Example: one hour in 60 slots gives 60,000 ms. Integer division drops the remainder, so
		// a 100 ms range in 3 slots gives width 33 and the last slot ends at 99. A bucketCount of
		// 0 throws ArithmeticException.
		return Math.max(1, (endTimeMs - startTimeMs) / bucketCount);
	}

	/**
	 * The field of the first query that groups by one, or null.
	 */
	public String getGroupByFieldname() {
		for (Query query : queries) {
			// Only the first grouping query's field is returned, even when later queries group by
			// other fields.
			if (query.isGroupBy()) return query.groupByField();
		}
		return null;
	}
}
