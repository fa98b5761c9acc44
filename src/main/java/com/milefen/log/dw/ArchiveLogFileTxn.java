/*
 * Archives every stored line of one logId, bucket by bucket, inside a transaction. doWork walks
 * the line keys of that log in key order and maps each line to the bucket holding its number. It
 * archives a bucket once the mapped bucket changes, and the last one after the loop. The line keys
 * each archive call returns collect in archived, which the caller reads after commit.
 */
package com.milefen.log.dw;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Must be run to archive to ensure that all Line entities are removed for given logId
 * 
 */
public class ArchiveLogFileTxn implements TransactionWorker {

	static Logger LOGGER = Logger.getLogger(ArchiveLogFileTxn.class);
	private final EntityStore store;
	private final int logId;

	
	public ArchiveLogFileTxn(EntityStore store, int logId) {
		super();
		this.store = store;
		this.logId = logId;
	}
	List<LineKey> archived = new ArrayList<LineKey>();
	
	
	public void doWork() throws Exception {
		PrimaryIndex<LineKey, Line> linePI = store.getPrimaryIndex(LineKey.class, Line.class);
		PrimaryIndex<BucketKey, BucketedData> bucketPI = store.getPrimaryIndex(BucketKey.class, BucketedData.class);

		// Keys run from (logId, 0) inclusive to (logId, Integer.MAX_VALUE) exclusive, read
		// uncommitted; the finally block closes the cursor on every path.
		EntityCursor<LineKey> keysCursor = linePI.keys(null, new LineKey(logId, 0), true, new LineKey(logId, Integer.MAX_VALUE), false, CursorConfig.READ_UNCOMMITTED);
		
		try {
			BucketedData currentBucketedData = null;
			for (LineKey lineKey : keysCursor) {
				Line line = linePI.get(lineKey);
				
				BucketedData newBucket = bucketPI.get(new BucketKey(logId, line.number()));
				
				// The first bucket found becomes current; a line with no stored bucket leaves the
				// current one unchanged.
				if (currentBucketedData == null) currentBucketedData = newBucket;
				
				// Example: lines mapping to buckets A, A, B archive A when the first B line
				// arrives, and B after the loop.
				if (currentBucketedData != null && newBucket != null && !currentBucketedData.key.equals(newBucket.key)) {
					archiveBucket(linePI, bucketPI, currentBucketedData);
					currentBucketedData = newBucket;
				}
				
			}
			// archive last bucket
			if (currentBucketedData != null) {
				archiveBucket(linePI, bucketPI, currentBucketedData);
			}
			
		} catch (Throwable t) {
			// The transaction is aborted and no key is handed back for deletion.
			LOGGER.error("Failed to Archive:" + t.toString(), t);
			archived.clear();
			throw t;
		} finally {
			keysCursor.close();
		}
		
	}

	/**
	 * Collects the keys the bucket's archive call returns, then writes the bucket back.
	 */
	private void archiveBucket(PrimaryIndex<LineKey, Line> linePI, PrimaryIndex<BucketKey, BucketedData> bucketPI, BucketedData currentBucketedData) {

		archived.addAll( currentBucketedData.archive(null, linePI, false, new ArrayList<Line>()));
		bucketPI.putNoReturn(null, currentBucketedData);

	}
	public List<LineKey> getArchived() {
		return archived;
	}

}
