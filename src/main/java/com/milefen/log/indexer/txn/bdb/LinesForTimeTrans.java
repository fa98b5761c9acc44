/*
 * Returns up to pageSize Line records of one log, starting at the minute that contains a given
 * time. doWork reads the log's buckets from that minute up to now and skips any whose time is
 * earlier. It appends lines from each remaining bucket until the page is full. If nothing was
 * added, it falls back to the lines of the last skipped bucket.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.index.Bucket;
import com.milefen.log.index.BucketKey;
import com.milefen.log.index.Line;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class LinesForTimeTrans implements LogTransactionWorker {
	private final EntityStore store;

	private List<Line> results = new ArrayList<Line>();
	private final long time;
	private final int pageSize;
	private final int logId;

	public LinesForTimeTrans(EntityStore store, int logId, long time, int pageSize) {
		this.store = store;
		this.logId = logId; 
		// Rounded down to the whole minute in the default time zone by findBucketStart.
		this.time = findBucketStart(time);
		this.pageSize = pageSize;
	}
	
	public EntityStore getStore() {
		return store;
	}

	private static final Logger LOGGER = Logger.getLogger(LinesForTimeTrans.class);
	
	@Override
	public void doWork() throws Exception {

		 final PrimaryIndex<BucketKey, Bucket> pi = store.getPrimaryIndex(BucketKey.class, Bucket.class);
		 
		 EntityCursor<Bucket> buckets = pi.entities(new BucketKey(logId, time), true, new BucketKey(logId, DateTimeUtils.currentTimeMillis()),true);
		 Bucket ignoredBucket = null;
		 try {
			 for (Bucket bucket : buckets) {
				 
				 if (bucket.time() < time) {
					 // ignore this one -
					 ignoredBucket = bucket;
					 continue;
				 }
				 
				 int from = bucket.firstLine();
				 int to = bucket.lastLine();
				 // Lines below from are filtered out, so the effective start is the later of from
				 // and the last collected number. Example: pageSize 5. Bucket 1..3 adds 1, 2 and
				 // 3. Bucket 4..10 starts at 3, skips it, adds 4 and 5, and the full page makes
				 // doWork return.
				 int startLine = (results.size() > 0) ? results.get(results.size()-1).number() : from;
				 int endLine = to;
				 for (int i = startLine; i <= endLine; i++) {
					 if (i >= from && results.size() < pageSize)
						 results.add(new Line(logId, i, bucket.time(), bucket.startingPosition()));
				 }
				 // This return still runs the finally block, so the cursor is closed.
				 if (results.size() >= pageSize) return;
			 }

			 // fallback: take the lines of the last skipped bucket
			 if (results.size() == 0 && ignoredBucket != null) {
				 int from = ignoredBucket.firstLine();
				 int to = ignoredBucket.lastLine();
				 LOGGER.info(new DateTime(ignoredBucket.time()) + " - " + new DateTime(ignoredBucket.lastTime()) +store.getStoreName()  + " Fallback = lines:"+from + " to:"+ to);
				 for (int i = from; i <= to; i++) {
					 results.add(new Line(logId, i, ignoredBucket.time(), ignoredBucket.startingPosition()));
				 }
				 
			 }
		} finally {
			buckets.close();
		}
	}
	
	public List<Line> results() {
		return results;
	}
	
	private long findBucketStart(long time) {
		DateTime lineTime = new DateTime(time);
		DateTime minute = new DateTime(lineTime.getYear(),lineTime.getMonthOfYear(),lineTime.getDayOfMonth(),lineTime.getHourOfDay(),lineTime.getMinuteOfHour(),0,0);
		return minute.getMillis();
	}
}
