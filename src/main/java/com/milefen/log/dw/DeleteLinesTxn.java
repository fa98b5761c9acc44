/*
 * Transaction worker that deletes every stored line of each given log id and counts the removals.
 * The count is kept across calls. Each id gets its own key cursor, closed in a finally block even
 * if a delete throws.
 */
package com.milefen.log.dw;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

public class DeleteLinesTxn implements TransactionWorker {
    private final int[] logId;
    private int deleted;
    private final EntityStore store;

    public DeleteLinesTxn(EntityStore store, int... logId) {
        this.store = store;
        this.logId = logId;
    }

    public void doWork() throws Exception {
        PrimaryIndex<LineKey, Line> linePI = this.store.getPrimaryIndex(LineKey.class, Line.class);
        for(int id : logId) {
            // The range covers line numbers 0 inclusive up to Integer.MAX_VALUE exclusive for this
            // log id only. Reads may see uncommitted data.
            EntityCursor<LineKey> cursor = linePI.keys(null, new LineKey(id, 0), true, new LineKey(id, Integer.MAX_VALUE), false, CursorConfig.READ_UNCOMMITTED);
            try {
                for(LineKey lineKey : cursor) {
                    // Deletes by key: the cursor has no transaction, so it cannot write itself.
                    linePI.delete(lineKey);
                    // Counts each key deleted, over all ids and all doWork calls.
                    deleted++;
                }
            } finally {
                cursor.close();
            }
        }
    }
    public int getDeleted() {
        return deleted;
    }
}
