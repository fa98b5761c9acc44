/*
 * Streams the stored lines of one file to a LineIterator in line-number order, inside a
 * transaction. A cursor walks the bucket keys covering a line range. Each bucket is read
 * uncommitted, and each line number in it is looked up and passed to scan, until scan returns
 * false or a number past lastLine is reached. With breakLines, a stored line holding "\n" or "\r"
 * is split, and each piece is scanned under its own consecutive number. keepProcessing carries the
 * stop signal across buckets, and linePos counts line numbers stepped through.
 */
package com.milefen.log.dw;

import com.milefen.common.StringUtil;
import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class BucketedDBIteratorTxn implements TransactionWorker {

    private static final Logger LOGGER = Logger.getLogger(BucketedDBIteratorTxn.class);
    private static String eol1="\n";
    private static String eol2="\r";

    final EntityStore store;
	final int fileId;
	private final int[] lines;
    final LineIterator lineIterator; 
	private final boolean breakLines;

    private boolean keepProcessing = true;
    int linePos;
    
	/**
	 * doWork takes its range from the first and last entries of lines, so it needs a non-empty
	 * array; callers that drive iterateBucketKeys directly can pass an empty one.
	 */
	public BucketedDBIteratorTxn(EntityStore store, int fileId, LineIterator lineIterator, int[] lines, boolean breakLines) {
		this.store = store;
		this.fileId = fileId;
		this.lines = lines;
		this.lineIterator = lineIterator;
		this.breakLines = breakLines;
	}
	
	public final void doWork() throws Exception {
		PrimaryIndex<BucketKey, BucketedData> primaryIndex = store.getPrimaryIndex(BucketKey.class, BucketedData.class);
		PrimaryIndex<LineKey, Line> linePI = store.getPrimaryIndex(LineKey.class, Line.class);
		int lineFrom = lines[0];
		int lineTo = lines[lines.length - 1];
		
		linePos = 0; 
		// Both bounds are inclusive, and BucketKey rounds each down, so the range covers whole
		// buckets.
		EntityCursor<BucketKey> keys = primaryIndex.keys(null, new BucketKey(fileId, lineFrom), true, new BucketKey(fileId, lineTo), true, CursorConfig.READ_UNCOMMITTED);
		iterateBucketKeys(primaryIndex, linePI, keys, lineFrom, lineTo);
	}
	
	/**
	 * Iterate over the list of {@link BucketKey}, read each bucket and process its lines
	 * */
	public void iterateBucketKeys(PrimaryIndex<BucketKey, BucketedData> primaryIndex, PrimaryIndex<LineKey, Line> linePI, EntityCursor<BucketKey> keys, int firstLine, int lastLine) {
		try {
			for (BucketKey bucketKey : keys) {
				try {
					
					keepProcessing = processBucket(primaryIndex, linePI, keepProcessing, bucketKey, firstLine, lastLine);
					if (! keepProcessing) return;
				} catch (Throwable t) {
					// A throwable whose text contains this phrase ends the walk unlogged; any
					// other is logged and the next bucket is tried.
					if (t.toString().contains("Failed to find sub")) return;
					LOGGER.error("Failed to process Bucket:" +  bucketKey, t);
				}
			}
		} finally {
			keys.close();	
		}		
	}

	/**
	 * Have any of the LineIterators told us to stop iterating 
	 * */
	public final boolean isKeepProcessing() {
		// Also false once a number past lastLine is reached, not only when scan asked to stop.
		return keepProcessing;
	}

	/**
	 * Iterate over all the lines in bucket and process against the 'next' LineIterator
	 * */
	private final boolean processBucket(PrimaryIndex<BucketKey, BucketedData> primaryIndex, PrimaryIndex<LineKey, Line> linePI, boolean keepProcessing, BucketKey bucketKey, int firstLine, int lastLine) {
		BucketedData currentBucket = readBucket(primaryIndex, bucketKey);
		// In this mode numbering starts at the bucket's first line even below firstLine, since
		// pieces of an earlier stored line may carry numbers inside the range; only pieces within
		// firstLine to lastLine are scanned.
		if (breakLines) {    // breaks lines
			AtomicInteger linesRead = new AtomicInteger();    // returns arg from processLineBreakingLine
			for (int lineNumber = bucketKey.fromLine; lineNumber <= bucketKey.toLine(); lineNumber += linesRead.get(), lineNumber++) {
				if (lineNumber > lastLine) return false;
                linePos++;
				linesRead.set(0);
				if (!processLineBreakingLine(linePI, keepProcessing, currentBucket, lineNumber, bucketKey.toLine(), linesRead, firstLine, lastLine)) return false;
			}
		} else {
			for (int lineNumber = bucketKey.fromLine; lineNumber <= bucketKey.toLine(); lineNumber++) {
                linePos++;
				// skip to the firstLine
				if (lineNumber >= firstLine) {
					if (lineNumber > lastLine) return false;
					if (!processLine(linePI, keepProcessing, currentBucket, lineNumber, bucketKey.toLine())) return false;
				}
			}
		}
        return true;
	}
	/**
	 * process the single line
	 * */
    private final boolean processLine(PrimaryIndex<LineKey, Line> linePI, boolean keepProcessing, BucketedData currentBucket, int lineNumber, int limitLine) {
        Line line = currentBucket.getLine(lineNumber, linePI);
        // A missing line number is a gap, not a stop.
        if (line == null) return true;
        return lineIterator.scan(line.time, line.number(), line.content);
    }
	private final boolean processLineBreakingLine(PrimaryIndex<LineKey, Line> linePI, boolean keepProcessing, BucketedData currentBucket, int lineNumber, int limitLine, AtomicInteger linesRead, int firstLine, int lastLine) {
		Line line = currentBucket.getLine(lineNumber, linePI);
		if (line == null) return true;
		
		String[] parts = getSplitLine(line);
		int lineNum = line.number();
		for (String string : parts) {
			if (lineNum >= firstLine && lineNum <= lastLine) {
				keepProcessing = lineIterator.scan(line.time, lineNum, string);
				if (!keepProcessing) return keepProcessing;
			}
			lineNum++;
			linesRead.incrementAndGet();  // seems backwards - but it simulates the line number counter
		}
		linesRead.decrementAndGet();  // <== because there was always one more in the scan() plus one read thro
		return keepProcessing;
	}

	private final String[] getSplitLine(Line line) {
		// "\n" is checked first; "\r" is split on only when the content has no "\n".
		boolean eol1Hit = line.content.contains(eol1);
		if (eol1Hit) {
			String[] split = StringUtil.splitRE(eol1, line.content);
			// A single piece becomes the content plus an empty string, so the line still takes two
			// numbers.
			if (split.length == 1) return new String[] {line.content, ""};
			return split;
		} else {
			boolean eol2Hit = line.content.contains(eol2);
			if (eol2Hit) {
				String[] split = StringUtil.splitRE(eol2, line.content);
				if (split.length == 1) return new String[] {line.content, ""};
				return split;
			}
		}
		return new String[] {line.content };
	}


	private final BucketedData readBucket(PrimaryIndex<BucketKey, BucketedData> primaryIndex, BucketKey bucketKey) {
		return primaryIndex.get(null, bucketKey, LockMode.READ_UNCOMMITTED);
	}


}
