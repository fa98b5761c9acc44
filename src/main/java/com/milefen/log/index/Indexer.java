/*
 * Reads the index in the entity store: whether a file is indexed, its LogFile, its buckets in a
 * time range, a filtered list of files and a field set. Most lookups build a worker from the bdb
 * txn package, run it through runTxn and then read the worker's result. openLogFile reads the
 * primary index directly, outside any transaction.
 */
package com.milefen.log.index;

import com.milefen.log.fields.FieldSet;
import com.milefen.log.indexer.txn.bdb.FieldSetGetTxn;
import com.milefen.log.indexer.txn.bdb.FindBucketTrans;
import com.milefen.log.indexer.txn.bdb.IsLogFileIndexed;
import com.milefen.log.indexer.txn.bdb.ListLogFiles;
import com.sleepycat.collections.TransactionRunner;
import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the index of log files, their time buckets and field sets from the store.
 */
public class Indexer {

	private final EntityStore store;
	private final Environment env;

	public Indexer(EntityStore store, Environment env) {
		this.store = store;
		this.env = env;
	}

	public boolean fileExists(String path) {
		IsLogFileIndexed txn = new IsLogFileIndexed(store, path);
		runTxn(txn);
		return txn.getResults();
	}

	public LogFile openLogFile(String path) {
		// Null when no file is stored under the path.
		return store.getPrimaryIndex(String.class, LogFile.class).get(path);
	}

	/**
	 * The buckets of the file from from to to, in time order.
	 */
	public List<Bucket> find(String path, long from, long to) {
		LogFile logFile = openLogFile(path);
		// An unknown path gives an empty list rather than null, so callers can iterate the result
		// straight away.
		if (logFile == null) return new ArrayList<Bucket>();
		// Buckets are keyed by the LogFile's id, so the path has to be resolved first.
		FindBucketTrans txn = new FindBucketTrans(store, logFile.getId(), from, to);
		runTxn(txn);
		return txn.results();
	}

	public List<LogFile> indexedFiles(String filter, int limit, ListLogFiles.FilterCallback callback) {
		ListLogFiles txn = new ListLogFiles(store, filter, limit, callback);
		runTxn(txn);
		return txn.results();
	}

	public FieldSet getFieldSet(String id) {
		FieldSetGetTxn txn = new FieldSetGetTxn(store, id);
		runTxn(txn);
		return txn.get();
	}

	private void runTxn(TransactionWorker worker) {
		try {
			// A new TransactionRunner is made for each call; it begins a transaction, runs doWork
			// and commits, and aborts if doWork fails.
			new TransactionRunner(env).run(worker);
		} catch (Exception e) {
			// Checked failures become unchecked, with the worker's toString in the message, so
			// callers need no throws clause.
			throw new RuntimeException("Txn Worker:" + worker + " Failed:" + e.toString(), e);
		}
	}
}
