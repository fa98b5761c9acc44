/*
 * Gives every scanner of one file the same steps. A line is tested against a query's pattern and
 * counted in its histogram slot; on a hit it is split into field values and added to that slot's
 * bucket. The indexer, line store, path, next handler and file tags are set once at construction.
 * Subclasses poll isFinished to stop once the request ends or the shared sent counter reaches its
 * limit.
 */
package com.milefen.log.search;

import com.milefen.common.regex.MatchResult;
import com.milefen.log.dw.DWLineStore;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.index.Indexer;
import com.milefen.log.index.LogFile;
import com.milefen.log.space.LogRequest;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

/**
 * What every scanner of a file shares: the index, the line store and the matching of a line.
 */
public abstract class BaseScanner {

	protected final Indexer indexer;
	protected final DWLineStore dw;
	protected final String path;
	protected final LogScanningHandler next;
	protected final String fileTags;

	public BaseScanner(Indexer indexer, DWLineStore dw, String path, LogScanningHandler next, String fileTags) {
		this.indexer = indexer;
		this.dw = dw;
		this.path = path;
		this.next = next;
		this.fileTags = fileTags;
	}

	/**
	 * Looks the field set up in the indexer by its id alone; the log file plays no part in the
	 * choice.
	 */
	protected FieldSet getFieldSet(String fieldSetId, LogFile logFile) {
		return indexer.getFieldSet(fieldSetId);
	}

	/**
	 * Counts the line as scanned in its slot and, when the query is found in it, as a hit with
	 * the field values that the field set gives (read from the line when none are handed in).
	 */
	protected boolean patternMatch(LogFile logFile, LogRequest request, FieldSet fieldSet, String[] fields, String line, int lineNo, Query query,
			long time, HistoEvent histo, long fileStartTime, long fileEndTime, boolean verbose) {
		// Counted before the match, so totalScanned holds every line tested in the slot, hit or
		// not.
		if (histo != null) histo.bucket(time).totalScanned++;
		Matcher matcher = query.pattern.matcher(line);
		if (!matcher.find()) return false;
		// Field values are split only after a hit, so lines that miss cost no parsing.
		if (fields == null) fields = fieldSet.getFields(line);
		if (histo != null) histo.increment(fieldSet, fields, time, fileStartTime, fileEndTime, lineNo, line, new MatchResult(matcher));
		return true;
	}

	/**
	 * Finished once the request is cancelled or expired, or sent has reached limit.
	 */
	protected boolean isFinished(LogRequest request, AtomicInteger sent, int limit, int hits, int lines, long elapsed) {
		// sent is one counter that every scanner of the request adds to, so with a limit of 100
		// all of them stop once their hits together reach 100; hits, lines and elapsed do not
		// change the result.
		return request.isCancelled() || request.isExpired() || sent.get() >= limit;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " tags:" + fileTags;
	}
}
