/*
 * Files a batch of lines into their buckets in one transaction. doWork groups the lines by the
 * bucket key their numbers fall in, loads or creates each bucket, hands it its lines, and writes
 * back the buckets that are dirty and have a key. The line keys that addLines returns collect in
 * lineKeysToDelete for the caller to read after the run. failed reports whether the write step
 * threw.
 */
package com.milefen.log.dw;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class AddLineToBucketTxn implements TransactionWorker {

    private final static Logger LOGGER = Logger.getLogger(AddLineToBucketTxn.class);
    
    private final Line[] lines;

	private final EntityStore store;
	
	boolean failed = false; 
	
	/**
	 * The varargs array is stored as given, and doWork reads its first element, so at least one
	 * line must be passed.
	 */
	public AddLineToBucketTxn(EntityStore store, Line... lines) {
		this.store = store;
		this.lines = lines;
	}

	ArrayList<LineKey> lineKeysToDelete = new ArrayList<LineKey>();
	public ArrayList<LineKey> getLineKeysToDelete() {
		return lineKeysToDelete;
	}
	

	public void doWork() throws Exception {
		
		PrimaryIndex<BucketKey, BucketedData> bucketPI = store.getPrimaryIndex(BucketKey.class, BucketedData.class);
		PrimaryIndex<LineKey, Line> linePI = store.getPrimaryIndex(LineKey.class, Line.class);
		
		// Every bucket key is built from the first line's logId, whatever logId the other lines
		// carry.
		int logId = lines[0].key.logId;
		
		// A set, so that several lines in one bucket load and write that bucket once; BucketKey
		// equality compares fileId and fromLine.
		Set<BucketKey> keys = new HashSet<BucketKey>();
		ArrayList<BucketedData> buckets = new ArrayList<BucketedData>();
		
		for (Line line : lines) keys.add(new BucketKey(logId, line.number()));
		
		for (BucketKey bucketKey : keys) {
			BucketedData bucket = bucketPI.get(bucketKey)	;
			if (bucket == null) bucket = new BucketedData();
			// The flag is cleared here so that a bucket is written below only if it became dirty
			// again during addLines.
			bucket.setDirty(false);
			
			ArrayList<Line> linesToStore = getLinesForThisBucket(bucketKey);
			
			
			if (linesToStore.size() > 0) {
				ArrayList<LineKey> deleteKeys = bucket.addLines(linesToStore, linePI);
				if (deleteKeys != null) {
					lineKeysToDelete.addAll(deleteKeys);
				}
				
		        buckets.add(bucket);
			}
		}
		for (BucketedData bucketedData : buckets) {
			try {
				// A bucket whose key is still null is skipped, as is an unchanged one.
				if (bucketedData.key != null && bucketedData.isDirty()) {
					bucketPI.putNoReturn(bucketedData);	
				}
			} catch (Throwable t) {
				// A failed put aborts the whole transaction and queues no line key for deletion;
				// failed tells the caller to retry.
				LOGGER.error(">>>"  + bucketedData.key + " XXXXX " + bucketedData.getLiveLineData(), t);
				failed = true;
				lineKeysToDelete.clear();
				throw t;
			}
		}
		failed = false;
	}
	
	/**
	 * Scans the whole batch for each bucket; a line belongs if its number lies in fromLine to
	 * fromLine + lineRange - 1.
	 */
	private ArrayList<Line> getLinesForThisBucket(BucketKey bucketKey) {
		final ArrayList<Line> results = new ArrayList<Line>();
		for (Line line : lines) {
			if (bucketKey.contains(line.number())) {
				results.add(line);
			}
		}
		
		return results;
	}
	public boolean failed() {
		return failed;
	}
	
	

}
