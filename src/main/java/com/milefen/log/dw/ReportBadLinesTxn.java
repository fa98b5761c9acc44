/*
 * Scans every line key in the store and counts lines per log and per bucket, keeping only logs the
 * indexer lists as ending within the last 24 hours. For each such log holding more lines than
 * BucketedData.lineRange, it loads that log's counted buckets in fromLine order. It logs details
 * of non-archived buckets and collects archived ones for fixing. toString and getBucketsToFix read
 * what doWork left behind. A callback set through addCallback lets toString mark orphaned files.
 */
package com.milefen.log.dw;

import com.milefen.log.index.Indexer;
import com.milefen.log.index.LogFile;
import com.milefen.log.indexer.txn.bdb.ListLogFiles;
import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class ReportBadLinesTxn implements TransactionWorker {

    private static final Logger LOGGER = Logger.getLogger(ReportBadLinesTxn.class);
    private final EntityStore entityStore;
    /**
     * Null until doWork assigns the local list at its end.
     */
    private List<BucketKey> bucketsToFix;
    private int liveLineCount;
    /**
     * Lines counted per log id, one counter per distinct id.
     */
    private HashMap<Integer, AtomicInteger> countByLogId;
    /**
     * Lines counted per bucket key, using BucketKey's equals and hashCode.
     */
    private HashMap<BucketKey, AtomicInteger> countByBucketId;
    /**
     * Optional; only toString consults it.
     */
    private DWLineStore.DWCallback dwCallback;
    private final Indexer indexer;

    public ReportBadLinesTxn(EntityStore store, Indexer indexer) {
        this.entityStore = store;
        this.indexer = indexer;
    }

    public void doWork() throws Exception {

        EntityCursor<LineKey> keys = null;
        countByLogId = new HashMap<Integer, AtomicInteger>();
        countByBucketId = new HashMap<BucketKey, AtomicInteger>();
        List<BucketKey> bucketsToFix = new ArrayList<BucketKey>();
        liveLineCount = 0;
        // Cutoff in epoch milliseconds: 24 hours before now.
        final long threshold = new DateTime().minusHours(24).getMillis();
        final Map<Integer, LogFile> allFiles = new HashMap<Integer,LogFile>();
        indexer.indexedFiles("", -1, new ListLogFiles.FilterCallback() {
            public boolean accept(LogFile logFile) {
                // Records each file whose end time is after the cutoff, keyed by id. The callback
                // returns false for every file.
                if (logFile.getEndTime() > threshold)allFiles.put(logFile.getId(), logFile);
                return false;
            }
        });
        
        try {
            boolean logdBadMsg = false;
            PrimaryIndex<LineKey, Line> linePI = entityStore.getPrimaryIndex(LineKey.class, Line.class);
            PrimaryIndex<BucketKey, BucketedData> bucketPI = entityStore.getPrimaryIndex(BucketKey.class, BucketedData.class);
            // gather how many lines are being held by each file
            keys = linePI.keys();
            for (LineKey lineKey : keys) {
                // Skips lines of logs absent from the map, so older logs are never counted.
                if (!allFiles.containsKey(lineKey.logId)) continue;
                
                liveLineCount++;
                if (!countByLogId.containsKey(lineKey.logId)) countByLogId.put(lineKey.logId, new AtomicInteger());
                countByLogId.get(lineKey.logId).incrementAndGet();
                
                // Lines whose BucketKey values are equal share one counter in countByBucketId.
                BucketKey bucketKey = new BucketKey(lineKey.logId, lineKey.number);
                if (!countByBucketId.containsKey(bucketKey)) countByBucketId.put(bucketKey, new AtomicInteger());
                countByBucketId.get(bucketKey).incrementAndGet();
                // Logs the message once, the first time more than 1024 distinct log ids are
                // counted. The maps themselves keep growing.
                if (countByLogId.size() > 1024 && ! logdBadMsg) {
                    LOGGER.info("Limited LIVE_FILES_COUNT files msg to 1024 entries");
                    logdBadMsg = true;
                }
            }
            // now check the buckets of each file
            for (Integer bucketFileId : countByLogId.keySet()) {
                int dwCountForFile = countByLogId.get(bucketFileId).intValue();
                // Example: a log with 1500 counted lines is checked only when lineRange is below
                // 1500.
                if (dwCountForFile > BucketedData.lineRange) {
                    List<BucketKey> bucketKeysWeCollected = getKeys(bucketFileId, countByBucketId);
                    for (BucketKey bucketKey : bucketKeysWeCollected) {
                        try{
                            // For a key not in the index, get returns null. The exception from
                            // using it is caught below, logged for that key, and the loop
                            // continues.
                            BucketedData bucket = bucketPI.get(bucketKey);
                            AtomicInteger dwCountForBucket = countByBucketId.get(bucketKey);
                            // A missing count is treated as zero, and buckets with zero counted
                            // lines are skipped.
                            if (dwCountForBucket == null) {
                                dwCountForBucket = new AtomicInteger(0);
                            }
                            if (dwCountForBucket.get() == 0) continue;
                            // For archived buckets, this is the number of lines held in the
                            // archived line data; otherwise 0.
                            int archivedCount = bucket.isArchived() ? bucket.getLineData().lines.size() : 0;
                            if (!bucket.isArchived()) {
                                String format = String.format("BUCKET:%s count:%d live:%d arch:%d dwBucket:%d dwFLive:%d  arch:%b", bucketKey, bucket.getLineCount(), bucket.getLiveLineData().size(), archivedCount, dwCountForBucket.get(),dwCountForFile, bucket.isArchived());
                                LOGGER.info(format);
                            }
                            // archived buckets that still have live lines need fixing
                            if (bucket.isArchived()) {
                                bucketsToFix.add(bucketKey);
                            }
                        } catch (Throwable t) {
                            LOGGER.warn("Process error:" + bucketKey, t);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to report bad lines", e);
        } finally {
            keys.close();
        }
        

        LOGGER.info("LIVE_LINE_COUNT:" + liveLineCount);
        LOGGER.info("   LOG_ID_STATS <Id,Count>:" + countByLogId);
        // Published only after the scan, so getBucketsToFix returns null before doWork has run.
        this.bucketsToFix = bucketsToFix;
    }

    @Override
    public String toString() {
        // Builds a text report: total live lines, lines per log, lines per bucket, then the
        // buckets to fix. If toString runs before doWork, the null maps throw. That error is
        // caught below and the partial text is returned.
        StringBuilder results = new StringBuilder();
        long orphanedLineCount = 0;
        results.append("DW LiveLines:"+ liveLineCount).append("\n");
        results.append("LiveLines:\n");
        try {
        for(Integer logId: this.countByLogId.keySet()) {
            AtomicInteger count = countByLogId.get(logId);
            results.append("LogId:"+ logId + " lines:" + count.get()).append("\n");
        }
        for (BucketKey bucketKey : countByBucketId.keySet()) {
            AtomicInteger count = countByBucketId.get(bucketKey);
            if (this.dwCallback != null) {
                results.append(bucketKey + " lines:" + count.get()) ;
                // With a callback set, each bucket's counted lines are added to the orphaned total
                // when its file is orphaned. Example: buckets of an orphaned file with 10 and 5
                // lines add 15.
                boolean orphand = this.dwCallback.isOrphand(bucketKey.fileId);
                results.append(" orphaned:" + orphand) ;
                if (orphand) orphanedLineCount += count.get();
            } else {
                results.append(bucketKey + " lines:" + count.get());
            }
            results.append("\n") ;
            Thread.yield();
        }
        results.append("** Orphaned LineCount:" + orphanedLineCount).append("\n");
        results.append("Buckets Archived with LiveLines:\n");
        // Skipped when doWork has not run yet.
        if (this.bucketsToFix != null) {
            for(BucketKey bucketToFix : this.bucketsToFix) {
                results.append("Fix:" + bucketToFix).append("\n");
            }
        }
        } catch (Throwable t ) {
            LOGGER.error("toString() failed:", t);
        }
        return results.toString();
    }

    /**
     * Collects the counted bucket keys of one file and sorts them by fromLine ascending. Example:
     * fromLine values 200, 0 and 100 come out as 0, 100, 200.
     */
    private List<BucketKey> getKeys(Integer bucketFileId, HashMap<BucketKey, AtomicInteger> countByBucketId) {
        ArrayList<BucketKey> results = new ArrayList<BucketKey>();
        for (BucketKey bucketKey : countByBucketId.keySet()) {
            if (bucketKey.fileId == bucketFileId) results.add(bucketKey);
        }
        // sort on from line
        Collections.sort(results, new Comparator<BucketKey>() {
            public int compare(BucketKey o1, BucketKey o2) {
                return Integer.valueOf(o1.fromLine).compareTo(o2.fromLine);
            }
        });
        return results;
    }

    /**
     * Returns null before doWork, otherwise the archived buckets collected by the last run.
     */
    public List<BucketKey> getBucketsToFix() {
        return bucketsToFix;
    }

    /**
     * Optional; affects only the orphan columns and total in toString.
     */
    public void addCallback(DWLineStore.DWCallback dwCallback) {
        this.dwCallback = dwCallback;
    }

}
