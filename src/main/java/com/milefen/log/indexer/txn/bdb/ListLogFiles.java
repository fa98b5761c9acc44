/*
 * A transaction worker that walks the stored LogFile keys in path order and collects the matching
 * files into results, which the caller reads after the run. Paths are read with READ_UNCOMMITTED,
 * so files that another transaction is still writing may show up.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.index.LogFile;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the indexed files whose path contains the filter and that the callback accepts, up to
 * limit of them (all of them when limit is 0 or less).
 */
public class ListLogFiles implements LogTransactionWorker {

	public interface FilterCallback {
		boolean accept(LogFile logFile);
	}

	private final EntityStore store;
	private final String filter;
	private final int limit;
	private final FilterCallback callback;
	/**
	 * Filled by doWork, and results returns this same list, so running the worker a second time
	 * adds to it.
	 */
	private List<LogFile> results = new ArrayList<LogFile>();

	public ListLogFiles(EntityStore store, String filter, int limit, FilterCallback callback) {
		this.store = store;
		this.filter = filter;
		this.limit = limit;
		this.callback = callback;
	}

	public EntityStore getStore() {
		return store;
	}

	@Override
	public void doWork() throws Exception {
		PrimaryIndex<String, LogFile> pi = store.getPrimaryIndex(String.class, LogFile.class);
		// Only keys are walked; the full LogFile is fetched only for paths that pass the filter.
		EntityCursor<String> paths = pi.keys(null, CursorConfig.READ_UNCOMMITTED);
		try {
			for (String path : paths) {
				// Checked before each path, so the walk stops once limit files are collected;
				// return still runs the finally block that closes the cursor.
				if (limit > 0 && results.size() >= limit) return;
				// contains is case-sensitive, and an empty filter lets every path through.
				if (!path.contains(filter)) continue;
				LogFile logFile = pi.get(path);
				if (callback.accept(logFile)) results.add(logFile);
			}
		} finally {
			// The cursor is closed before the worker returns, and so before its transaction ends.
			paths.close();
		}
	}

	public List<LogFile> results() {
		return results;
	}
}
