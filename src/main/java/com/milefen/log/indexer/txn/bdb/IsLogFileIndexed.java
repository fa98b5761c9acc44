/*
 * Reports whether the LogFile index holds an entry under the given key string, read with no
 * transaction and uncommitted reads.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.index.LogFile;
import com.sleepycat.je.LockMode;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

public class IsLogFileIndexed implements LogTransactionWorker {
	private final EntityStore store;
	private boolean results = false;
	private final String logFile;

	public IsLogFileIndexed(EntityStore store, String logFile) {
		this.store = store;
		this.logFile = logFile;
	}

	@Override
	public EntityStore getStore() {
		return store;
	}

	@Override
	public void doWork() throws Exception {
		// A null key skips the lookup and leaves results false.
		if (logFile != null) {
		final PrimaryIndex<String, LogFile> pifile = store.getPrimaryIndex(String.class, LogFile.class);
		results = pifile.contains(null, logFile, LockMode.READ_UNCOMMITTED);
		}
		
	}

	public boolean getResults() {
		return results;
	}
}
