/*
 * Runs BucketedDBIteratorTxn's bucket walk over a range given as first and last line numbers
 * rather than an array. The wrapped iterator is built with an empty line array, which is not read
 * here because doWork calls iterateBucketKeys directly instead of the wrapped doWork.
 */
package com.milefen.log.dw;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import org.apache.log4j.Logger;

/**
 * Find the list of bucketKeys from firstLine to lastline - then just iterate through them
 * 
 * */
public class BucketedDBIteratorTxn2 implements TransactionWorker {

	private static final Logger LOGGER = Logger.getLogger(BucketedDBIteratorTxn2.class);
	
	private BucketedDBIteratorTxn txn ;
	private final int firstLine;
	private final int lastLine;
	private final int fileId;

	boolean keepProcessing = false;
	private final boolean breakLines;
	
	public BucketedDBIteratorTxn2(EntityStore store, int fileId, int firstLine, int lastLine, LineIterator lineIterator, boolean breakLines) {
		this.fileId = fileId;
		this.firstLine = firstLine;
		this.lastLine = lastLine;
		this.breakLines = breakLines;
		
		try {
			txn = new BucketedDBIteratorTxn(store,fileId, lineIterator, new int[]{}, breakLines);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(String.format("Failed to handle filedId:%d first:%d last:%d", fileId, firstLine, lastLine));
		}
	}

	public void doWork() throws Exception {
		PrimaryIndex<BucketKey, BucketedData> primaryIndex = txn.store.getPrimaryIndex(BucketKey.class, BucketedData.class);
		PrimaryIndex<LineKey, Line> linePI = txn.store.getPrimaryIndex(LineKey.class, Line.class);
		
		// With breakLines the cursor starts 50 lines earlier, so a stored line before firstLine
		// whose split pieces reach into the range is read. Example: firstLine 30 gives -20, which
		// BucketKey clamps and rounds to bucket 0 when lineRange exceeds 1.
		int before = breakLines ? 50 : 0;
		EntityCursor<BucketKey> keys = primaryIndex.keys(null, new BucketKey(fileId, firstLine - before), true, new BucketKey(fileId, lastLine), true, CursorConfig.READ_UNCOMMITTED);
		
		// The bounds passed here, not the cursor's, decide which lines are scanned.
		txn.iterateBucketKeys(primaryIndex, linePI, keys, firstLine, lastLine);
	}

}
