/*
 * Transaction worker that deletes the listed line keys from the line primary index. Keys not
 * present are skipped, so a key listed twice is deleted once.
 */
package com.milefen.log.dw;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.List;

public class DeleteLineTxn implements TransactionWorker {
    private final EntityStore store;
    private final List<LineKey> lineToDelete;

    public DeleteLineTxn(EntityStore store, List<LineKey> lineToDelete) {
        this.store = store;
        this.lineToDelete = lineToDelete;
    }

    public void doWork() throws Exception {
        PrimaryIndex<LineKey, Line> linePI = this.store.getPrimaryIndex(LineKey.class, Line.class);
        for(LineKey key : lineToDelete){
            if (linePI.contains(key)) linePI.delete(key);
        }
    }

}
