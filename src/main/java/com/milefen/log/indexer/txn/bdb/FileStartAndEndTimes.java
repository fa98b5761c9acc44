/*
 * Finds the first and last bucket keys of one log up to the current time and returns their times
 * as DateTimes, start first and end second. The list is empty when no key falls in range.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.index.Bucket;
import com.milefen.log.index.BucketKey;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class FileStartAndEndTimes implements LogTransactionWorker {
	private final EntityStore store;
	/**
	 * doWork does not clear this list, so each run that finds keys appends another pair.
	 */
	private List<DateTime> results = new ArrayList<DateTime>();
	private final int logId;

	public FileStartAndEndTimes(EntityStore store,  int logId) {
		this.store = store;
		this.logId = logId;
	}

	@Override
	public EntityStore getStore() {
		return store;
	}
	
	

	@Override
	public void doWork() throws Exception {
		 final PrimaryIndex<BucketKey, Bucket> pi = store.getPrimaryIndex(BucketKey.class, Bucket.class);
		 // Only keys are read, not bucket entities. The upper bound is the wall-clock time at the
		 // call, so keys stamped later than now are left out.
		 EntityCursor<BucketKey> cursor = pi.keys(new BucketKey(logId, 0), true, new BucketKey(logId, DateTimeUtils.currentTimeMillis()),true);
		 try {
			if (cursor.first() != null) {
				results.add(new DateTime(cursor.first().getTimeMs()));
				results.add(new DateTime(cursor.last().getTimeMs()));
			}  
		} finally {
			
		
			if (cursor != null) cursor.close();
		}
		 
	}

	public List<DateTime> getResults() {
		return results;
	}
}
