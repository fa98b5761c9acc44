/*
 * Builds Line records for a range of line numbers in one log. It walks the log's buckets in key
 * order, copies the whole line range of each bucket that overlaps the request, and then sorts the
 * list by line number. The walk stops at the first bucket that starts after end, once enough lines
 * are gathered, or after 60 seconds.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.index.Bucket;
import com.milefen.log.index.BucketKey;
import com.milefen.log.index.Line;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTimeUtils;

public class LinesForLineNumbersTrans implements LogTransactionWorker {


	private static final Logger LOGGER = Logger.getLogger(LinesForLineNumbersTrans.class);
	private final EntityStore store;
	private final int start;
	private final int end;
	private List<Line> results = new ArrayList<Line>();
	private final int logId;

	public LinesForLineNumbersTrans(EntityStore store, int logId, int start, int end) {
		this.store = store;
		this.logId = logId;
		// Start values below 1 are raised to 1.
		if (start < 1) start = 1;
		this.start = start;
		this.end = end;
		
	}
	
	public EntityStore getStore() {
		return store;
	}

	@Override
	public void doWork() throws Exception {
		
		long startedAt = System.currentTimeMillis();
		final PrimaryIndex<BucketKey, Bucket> pi = store.getPrimaryIndex(BucketKey.class, Bucket.class);
		
		// iterate over the buckets and grab lines from the buckets
		EntityCursor<Bucket> pi_cursor = pi.entities(null, new BucketKey(logId, 0), true, new BucketKey(logId, DateTimeUtils.currentTimeMillis()),true, CursorConfig.READ_UNCOMMITTED);
		// Stop threshold for linesAdded, which counts only lines numbered above start.
		int length = end - start;
		try {
			Bucket bucket = null;
			boolean finished = false;
			boolean usePrevious = true;
			int linesAdded = 0;
			Bucket previousBucket = null;
			// next() runs before finished is tested, so the cursor moves one bucket further after
			// the walk is marked finished. That bucket is not processed.
			while ((bucket = pi_cursor.next()) != null && !finished) {
				try {
					if (bucket != null) {
						// Once 60 seconds have passed, the current bucket is dropped and the walk
						// ends with whatever has been gathered.
						if (System.currentTimeMillis() > startedAt + 60000) {
							finished = true;
							previousBucket = bucket;
							continue;
						}
						// we have a valid bucket
						int bucketFrom = bucket.firstLine();
						int bucketTo = bucket.lastLine();
						
						// if my start is greater than this bucket, then keep going
						
						if (bucketTo < start) {
							
							// too early - skipping this one
							
						} else {
							// at or after the bucket
							if (bucketFrom > end) {
								finished = true;
								// eeek that was too far -
								
								previousBucket = bucket;
								continue;
								
							}else {
								for (int cLine = bucketFrom; cLine <= bucketTo; cLine++) {
									
									results.add(new Line(logId, cLine, bucket.time(), bucket.startingPosition()));
									
									if (cLine > start) linesAdded++;
								}
								if (linesAdded >= length) {
									finished = true;
								}
							}
						}
					}
				} catch (Throwable t) {
					previousBucket = bucket;
					throw t;
				}
				previousBucket = bucket;
			}
			// Collections.sort is stable, so lines with equal numbers keep their bucket order.
			Collections.sort(results, new Comparator<Line>() {
				@Override
				public int compare(Line o1, Line o2) {
					return new Integer(o1.number()).compareTo(o2.number());
				}
			});
			
		} 
		finally {
			pi_cursor.close();
		}
	}
	
	public List<Line> results() {
		return results;
	}
}
