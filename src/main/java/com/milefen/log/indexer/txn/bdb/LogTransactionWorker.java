/*
 * A TransactionWorker that also exposes the entity store it works on.
 */
package com.milefen.log.indexer.txn.bdb;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.persist.EntityStore;

/**
 * A transaction worker over the index's store.
 */
public interface LogTransactionWorker extends TransactionWorker {
	EntityStore getStore();
}
