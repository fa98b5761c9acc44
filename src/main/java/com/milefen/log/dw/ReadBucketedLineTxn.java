/*
 * Transaction worker that fetches the bucket and line primary indexes from the given store and
 * sets up local counters. It keeps no result that callers can read.
 */
package com.milefen.log.dw;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

public class ReadBucketedLineTxn implements TransactionWorker {

    private final EntityStore entityStore;

    public ReadBucketedLineTxn(EntityStore entityStore) {
        this.entityStore = entityStore;
    }

    public void doWork() throws Exception {
        // getPrimaryIndex opens the index for the given key and entity classes.
        PrimaryIndex<BucketKey, BucketedData> bucketedDataIndex = entityStore.getPrimaryIndex(BucketKey.class, BucketedData.class);
        PrimaryIndex<LineKey, Line> linesIndex = entityStore.getPrimaryIndex(LineKey.class, Line.class);

        int lines = 0;
        long lineLengthBytes = 0;
        int bucketCount = 0;
        int bucketsArchived = 0;
        int bucketLineKeys = 0;

    }
}
