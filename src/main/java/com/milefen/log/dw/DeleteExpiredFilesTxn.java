/*
 * Transaction worker that deletes every bucket record for the given log ids and counts how many it
 * removed. For each id it opens a key-only cursor over that id's bucket range and deletes each key
 * through the primary index. It closes the cursor in a finally block, even when iteration throws.
 */
package com.milefen.log.dw;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import org.apache.log4j.Logger;

public class DeleteExpiredFilesTxn implements TransactionWorker {
    private static final Logger LOGGER = Logger.getLogger(DeleteExpiredFilesTxn.class);
    private final EntityStore entityStore;
    private final int[] logId;
    int deleted = 0;

    public DeleteExpiredFilesTxn(EntityStore entityStore, int... logId) {
        this.entityStore = entityStore;
        this.logId = logId;
    }

    public void doWork() throws Exception {
        PrimaryIndex<BucketKey, BucketedData> pi = entityStore.getPrimaryIndex(BucketKey.class, BucketedData.class);
        for(int id : logId) {
            // The range starts at 0 inclusive and ends at Integer.MAX_VALUE exclusive. It uses no
            // transaction and reads uncommitted data.
            EntityCursor<BucketKey> keys = pi.keys(null, new BucketKey(id, 0), true, new BucketKey(id, Integer.MAX_VALUE), false, CursorConfig.READ_UNCOMMITTED);
            try {
                for(BucketKey bucketKey : keys) {
                    try {
                        pi.delete(bucketKey);
                        deleted++;
                    } catch (Throwable t) {
                        LOGGER.warn("Operation error:" + bucketKey);
                    }
                }
            }finally {
                keys.close();
            }
        }
    }
    public int getDeleted() {
        return deleted;
    }
}
