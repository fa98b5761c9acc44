/*
 * Collects one query's hits for one scan into its own array of buckets, one per time slot, and
 * locks nothing while scanning. increment finds or makes the slot's bucket, feeds it the line's
 * fields and counts the hit on the query. When the scan ends, writeBucket merges the non-empty
 * buckets into the shared histogram under the query's key, locking each slot map in turn.
 */
package com.milefen.log.search;

import com.milefen.common.regex.MatchResult;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.space.LogRequest;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Fills one query's buckets, a slot each, as lines are scanned, and writes them into the
 * histogram when the scan ends.
 */
public class HistoEvent {

	private static final Logger LOGGER = Logger.getLogger(HistoEvent.class);
	private final LogRequest request;
	private final Query query;
	private final List<Map<String, Bucket>> histogram;
	private final Bucket[] buckets;
	private final long width;
	/**
	 * Every call to bucket sets this to the last bucket touched.
	 */
	public Bucket currentBucket;
	private int hits;

	public HistoEvent(LogRequest request, Query query, List<Map<String, Bucket>> histogram) {
		this.request = request;
		this.query = query;
		this.histogram = histogram;
		this.buckets = new Bucket[request.getBucketCount()];
		this.width = request.getBucketWidth();
	}

	private int slot(long time) {
		// Example: start 1,000, width 60 and time 1,130 give slot 2. Times before the start or
		// past the last slot are clamped into the first or last slot, so no line is dropped.
		long slot = (time - request.getStartTimeMs()) / width;
		return (int) Math.max(0, Math.min(buckets.length - 1, slot));
	}

	public long getBucketTime(long time) {
		// With the numbers above: 1,000 + 2 × 60 = 1,120, the slot's start, which is also the key
		// Query.hit uses.
		return request.getStartTimeMs() + slot(time) * width;
	}

	/**
	 * The bucket of the time's slot, made on first use.
	 */
	Bucket bucket(long time) {
		int slot = slot(time);
		if (buckets[slot] == null) {
			long start = getBucketTime(time);
			// Each bucket gets a fresh set of functions from the query, so slots never share
			// running values.
			buckets[slot] = new Bucket(request.subscriber(), start, start + width, query.functions());
		}
		currentBucket = buckets[slot];
		return currentBucket;
	}

	void increment(FieldSet fieldSet, String[] fields, long time, long fileStartTime, long fileEndTime, int lineNumber, String line, MatchResult matchResult) {
		Bucket bucket = bucket(time);
		bucket.increment(fieldSet, fields, "", "", time, fileStartTime, fileEndTime, lineNumber, line, matchResult, true, bucket.start, bucket.end);
		// Query.hit counts per slot start across every HistoEvent of the query, and
		// isHitLimitExceeded reads that count.
		query.hit(bucket.start);
		hits++;
	}

	public int hits() {
		return hits;
	}

	/**
	 * Adds the buckets to the histogram's slots under the query's key.
	 */
	public void writeBucket(boolean verbose) {
		for (int i = 0; i < buckets.length; i++) {
			if (buckets[i] == null) continue;
			Map<String, Bucket> slot = histogram.get(i);
			// Slot maps are shared with other writers, so each one is locked while its entry is
			// read and merged; the first bucket for a key is stored itself.
			synchronized (slot) {
				Bucket existing = slot.get(query.key());
				if (existing == null) slot.put(query.key(), buckets[i]);
				else existing.merge(buckets[i], true);
			}
		}
		if (verbose) LOGGER.info("Wrote:" + query.key() + " hits:" + hits);
	}
}
