/*
 * Collects every bucket of one log whose key time falls between the minute containing start and
 * the minute containing end, both inclusive. doWork rounds both bounds down, reads the range with
 * uncommitted reads and no transaction, and results returns the buckets in cursor order.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.index.Bucket;
import com.milefen.log.index.BucketKey;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class FindBucketTrans implements LogTransactionWorker {
	private final EntityStore store;

	private final long start;
	private final long end;
	private List<Bucket> results = new ArrayList<Bucket>();
	private final int logId;

	public FindBucketTrans(EntityStore store, int logId, long start, long end) {
		this.store = store;
		this.logId = logId;
		this.start = start;
		this.end = end;
		
	}
	
	public EntityStore getStore() {
		return store;
	}

	@Override
	public void doWork() throws Exception {
		 final PrimaryIndex<BucketKey, Bucket> pi = store.getPrimaryIndex(BucketKey.class, Bucket.class);
		 
		 EntityCursor<Bucket> cursor = null;
		 try {
			 // Rounding the lower bound keeps the bucket for start's own minute in range: a start
			 // of 12:34:56 gives a bound of 12:34:00, so a bucket keyed at 12:34:00 is still
			 // included.
			 cursor = pi.entities(null, new BucketKey(logId, findBucketStart(start)), true, new BucketKey(logId, findBucketStart(end)),true, CursorConfig.READ_UNCOMMITTED);
			 for (Bucket current : cursor) {
				addBucket(current);
	 		
			}
		 } finally {
				if (cursor != null)cursor.close();
		 }
	}
	private final void addBucket(Bucket l) {
		results.add(l);
	}
	public List<Bucket> results() {
		return results;
	}
	/**
	 * Drops seconds and milliseconds in the JVM's default time zone, so 12:34:56.789 becomes
	 * 12:34:00.000.
	 */
	private long findBucketStart(long time) {
		DateTime lineTime = new DateTime(time);
		DateTime minute = new DateTime(lineTime.getYear(),lineTime.getMonthOfYear(),lineTime.getDayOfMonth(),lineTime.getHourOfDay(),lineTime.getMinuteOfHour(),0,0);
		return minute.getMillis();
	}
}
