/*
 * Reads the last bucket stored for one log and reports its starting position in results[0] and its
 * last line in results[1]. Both stay 0 when the log has no buckets.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.index.Bucket;
import com.milefen.log.index.BucketKey;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import org.apache.log4j.Logger;

public class FileEndPosAndLastLine implements LogTransactionWorker {
	private static final Logger LOGGER = Logger.getLogger(FileEndPosAndLastLine.class);
	private final EntityStore store;
	/**
	 * getResults returns this same array rather than a copy, and each successful doWork overwrites
	 * both slots.
	 */
	private long[] results = new long[]{0,0};
	private final int logId;

	public FileEndPosAndLastLine(EntityStore store, int logId) {
		this.store = store;
		this.logId = logId;
	}

	public EntityStore getStore() {
		return store;
	}



	@Override
	public void doWork() throws Exception {
		 final PrimaryIndex<BucketKey, Bucket> pi = store.getPrimaryIndex(BucketKey.class, Bucket.class);
		 // Key times run from 0 to Long.MAX_VALUE, so the range spans every bucket key of this
		 // log.
		 EntityCursor<Bucket> keys = pi.entities(new BucketKey(logId, 0), true, new BucketKey(logId, Long.MAX_VALUE),true);
		 try {
			
			 long start = 0, end = 0;
			 // the last bucket holds the end of the log
			 Bucket last = keys.last();
			 if (last != null) {
				 start = last.startingPosition();
				 end = last.lastLine();
			 }
			 results[0] = start;
			 results[1] = end;
			
		} catch (Throwable t) {
			// A failure inside the cursor read is logged and not rethrown, so doWork returns
			// normally and results keep their prior values, initially 0.
			LOGGER.warn("ex:"+t);
			if (!t.getMessage().contains("Cursor")) LOGGER.info(t.getMessage());
		}
		 finally {
			 keys.close();
		 }
	}

	public long[] getResults() {
		return results;
	}
}
