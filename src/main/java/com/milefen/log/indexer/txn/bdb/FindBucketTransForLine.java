/*
 * Finds the bucket of one log that holds a given line number. doWork scans the log's buckets from
 * time 0 up to now in key order and stops at the first one whose containsLine is true. results
 * returns that bucket, or null when none matches.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.index.Bucket;
import com.milefen.log.index.BucketKey;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import org.joda.time.DateTimeUtils;

public class FindBucketTransForLine implements LogTransactionWorker {

	private final EntityStore store;
	private final int line;
	private Bucket results;
	private final int logId;

	public FindBucketTransForLine(EntityStore store, int logId, int line) {
		this.store = store;
		this.logId = logId; 
		this.line = line;
	}
	
	public EntityStore getStore() {
		return store;
	}

	@Override
	public void doWork() throws Exception {
		 final PrimaryIndex<BucketKey, Bucket> pi = store.getPrimaryIndex(BucketKey.class, Bucket.class);
		 
		 EntityCursor<Bucket> cursor = null;
		 try {
			 // The scan is linear, so its cost grows with the number of buckets that come before
			 // the match.
			 cursor = pi.entities(new BucketKey(logId, 0), true, new BucketKey(logId, DateTimeUtils.currentTimeMillis()),true);
			 for (Bucket current : cursor) {
				 if (current.containsLine(line)) {
					 results = current;
					 break;
				 }
	 		
			}
		 } finally {
				if (cursor != null)cursor.close();
		 }
	}
	public Bucket results() {
		return results;
	}
}
