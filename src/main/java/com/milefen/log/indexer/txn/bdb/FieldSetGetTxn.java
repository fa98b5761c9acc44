/*
 * Looks up one FieldSet by its string key for a TransactionWorker: doWork opens a cursor over the
 * single-key range from fieldSet to fieldSet with uncommitted reads and no transaction, keeps the
 * first match, and get returns it afterwards.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.fields.FieldSet;
import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CacheMode;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

public class FieldSetGetTxn implements TransactionWorker {
    private final EntityStore store;

    private final String fieldSet;
    /**
     * Null until doWork has run, and stays null when no FieldSet has that key.
     */
    private FieldSet result;

    public FieldSetGetTxn(EntityStore store, String fieldSet) {
        this.store = store;
        this.fieldSet = fieldSet;
    }

    @Override
    public void doWork() throws Exception {

         final PrimaryIndex<String, FieldSet> pi = store.getPrimaryIndex(String.class, FieldSet.class);

        // Both bounds are the same key and both are inclusive, so the cursor yields at most that
        // one entity.
        EntityCursor<FieldSet> fieldSets = pi.entities(null, fieldSet,true, fieldSet, true, CursorConfig.READ_UNCOMMITTED);
        fieldSets.setCacheMode(CacheMode.KEEP_HOT);
        result = fieldSets.first(LockMode.READ_UNCOMMITTED);
        fieldSets.close();
    }

    public FieldSet get() {
        return result;
    }
}
