/*
 * Scans one indexed log file for a request. It looks up the index buckets that cover the request's
 * time range and joins them into one line range. It then walks those lines through the DW line
 * store, running each query's pattern match on lines inside the time window. Each hit raises both
 * a per-file count and the caller's sent counter, and the scan stops once isFinished reports the
 * request done. Afterwards every histogram writes its bucket unless the request was cancelled.
 * search stores limit and sent in fields read by the line callback, so they hold only for the call
 * in progress.
 */
package com.milefen.log.search;

import com.milefen.log.LogProperties;
import com.milefen.log.ReplayAbortedException;
import com.milefen.log.dw.DWLineStore;
import com.milefen.log.dw.LineIterator;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.index.Indexer;
import com.milefen.log.index.LogFile;
import com.milefen.log.space.LogRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DWScanner extends BaseScanner implements Scanner {

    protected static final Logger LOGGER = Logger.getLogger(DWScanner.class);

    public DWScanner(Indexer indexer, DWLineStore dwLineStore, String filename, LogScanningHandler logScanningHandler, String fileTags) {
        super(indexer, dwLineStore, filename, logScanningHandler, fileTags);
    }
	/**
	 * Set at the start of search and read by the line callback's stop check.
	 */
	private int limit;
	private AtomicInteger sent;
    /**
     * Returns 0 when the index does not know the file. Exceptions are logged, not thrown, so a
     * failure inside searchBuckets also returns 0.
     */
    public int search(final LogRequest request, final List<HistoEvent> histos, int limit, AtomicInteger sent) {
		this.limit = limit;
		this.sent = sent;
        int hits = 0;
        
        try {
            if (!indexer.fileExists(path)) {
                return 0;
            }
            
            long searchTime = System.currentTimeMillis();
            // get buckets in the time period (|==|=|=|=|====|==)
            List<com.milefen.log.index.Bucket> buckets= indexer.find(path, request.getStartTimeMs(), request.getEndTimeMs());
            
            DateTimeFormatter formatter = DateTimeFormat.shortDateTime();
            if (!buckets.isEmpty()) {
                // The time span covered by the buckets, taken from the first bucket's time and the
                // last bucket's lastTime, becomes the file start and end handed to pattern
                // matching.
                long startTime = buckets.get(0).time();
                long endTime = buckets.get(buckets.size()-1).lastTime;
                if (request.isVerbose()) {
                        String msg = String.format("LOGGER [%s] Found %d buckets to search for time period [%s => %s]", next.toString(), buckets.size(), formatter.print(startTime), formatter.print(endTime));
                        LOGGER.info(msg);
                        if (LogProperties.isTestDebugMode()) LogProperties.logTest(getClass(), msg);
                }
                
                hits+= searchBuckets(request.subscriber(), buckets, request.queries(), histos, searchTime, request, startTime, endTime);
            } else if (request.isVerbose()) {
                    String msg = String.format("LOGGER [%s] Found [%s][%d] buckets to search for time period [%s => %s]", next.toString(), path, buckets.size(), formatter.print(request.getStartTimeMs()), formatter.print(request.getEndTimeMs()));
                    LOGGER.info(msg);
                    if (LogProperties.isTestDebugMode()) LogProperties.logTest(getClass(), msg);
            }
        }  catch (ReplayAbortedException t) {
            LOGGER.info(t.toString());
        } catch (Throwable t) {
            // Warns unless the request is both cancelled and expired.
            if (!request.isCancelled() || !request.isExpired())
                LOGGER.warn(t.toString(), t);
        } 
        // Histograms are written even after a failure, but a cancelled request's results are
        // dropped.
        if (!request.isCancelled()) {
            if (histos != null) for (HistoEvent histo : histos) histo.writeBucket(request.isVerbose());
        } else {
            LOGGER.info(String.format("LOGGER - Search for subscriber %s was cancelled. Throwing away results", request.subscriber()));
        }
        return hits;
    }
    
    

    /**
     * Collapses all buckets into one line range and scans it in a single pass.
     */
    int searchBuckets(String subscriber, List<com.milefen.log.index.Bucket> buckets, List<Query> queryList, List<HistoEvent> histos, long searchTime, LogRequest request, long fromFileStartTime, long fromFileEndTime) throws IOException, ReplayAbortedException {
        File file = new File(path);
        if (buckets.size() == 0) return 0;
        long scanSTime = DateTimeUtils.currentTimeMillis();
        long totalLines = 0;
        int totalHits = 0;
        
        // Normally the first bucket's first line to the last bucket's last line. Example: buckets
        // with lines (50..80) and (10..40) give 50 > 40, so the loop recomputes the range as min
        // 10 and max 80.
        int fromLine = buckets.get(0).firstLine;
        int toLine = buckets.get(buckets.size()-1).lastLine;
        
        // deal with bogus starts & ends
        if (fromLine > toLine) {
            fromLine = Integer.MAX_VALUE;
            toLine = 0;
            for (com.milefen.log.index.Bucket bucket : buckets) {
                if (fromLine > bucket.firstLine)  fromLine = bucket.firstLine;
                if (toLine < bucket.lastLine) toLine = bucket.lastLine;
            }
        }
        
        long startTime = DateTimeUtils.currentTimeMillis();
        if (request.isVerbose()) {
            LOGGER.info(String.format(">> LOGGER [%s] Sub[%s] file[%s] lines[%d => %d] %s", next.toString(), subscriber, path, fromLine, toLine, queryList));
        }
            
        // One scan over the whole range, so lines inside it that fall between buckets are read
        // too.
        final int hits = scanDataBucket(request, subscriber, queryList, histos, file, path, searchTime, fromFileStartTime, fromFileEndTime, request.isVerbose(), fromLine, toLine);
        totalHits+=hits;
        
        if (request.isVerbose()) {
            long endTime = DateTimeUtils.currentTimeMillis();
            LOGGER.info(String.format("<< LOGGER [%s] Sub[%s] file[%s]  hits[%d] totalHits[%d] Elapsed[%d]", next.toString(), subscriber, path, hits, totalHits, (endTime - startTime)));
        }

        if (request.isVerbose()) {
            long scanETime = DateTimeUtils.currentTimeMillis();     
            LOGGER.info(String.format("LOGGER Sub[%s] file[%s] TotalElapsed[%d] Lines[%d] Hits[%d]", subscriber, path, scanETime - scanSTime, totalLines, totalHits));
        }
        return totalHits;
    }

    /**
     * Opens the log file record and resolves its field set. If no field set is found it returns 0
     * without reading any lines.
     */
    protected int scanDataBucket( final LogRequest request, final String subscriber, final List<Query> queries, final List<HistoEvent> histos, File file, String fullLogPath, 
            long searchTime, final long fileStartTime, final long fileEndTime, boolean isVerbose, int fromLine, int toLine)
            throws IOException, FileNotFoundException {
        final AtomicInteger hits = new AtomicInteger();
        final AtomicInteger processed = new AtomicInteger();
        final LogFile logFile = indexer.openLogFile(path);
        final FieldSet fieldSet = super.getFieldSet(logFile.fieldSetId, logFile);
        if (fieldSet == null) {
            LOGGER.error("SEARCH Cancelled, failed to find FieldSet:" + logFile.fieldSetId + " for File:" + path);
            return 0;
        };
        dw.iterateLines(logFile.getId(), fromLine, toLine, new LineIterator() {

            public boolean scan(long time, int lineNo, String lineContent) {
                // Pairs queries with histograms by position. When histos is non-empty it needs one
                // entry per query in the same order, or get throws.
                int qPos = 0;
                // Counts every line read, whether or not any query matches it.
                processed.incrementAndGet();
                
                for (Query query : queries) {
                    HistoEvent histo = (histos == null || histos.size() == 0 ) ? null : histos.get(qPos++);
                    // Only this query is skipped for this line.
                    if (histo != null && query.isHitLimitExceeded(histo.getBucketTime(time))) {
                        if (request.isVerbose()) LOGGER.info("Hit Limit Exceeded:" + new DateTime(histo.getBucketTime(time)) + " hits:" + histo.hits());
                        continue;
                    }
                    // This is used to avoid rescanning data
                    if (histo != null && histo.currentBucket != null && request.isBucketWidthHit(time, histo.currentBucket.getStart(), histo.currentBucket.getStart())) {
                        continue;
                    }
                    
                    // Both ends are inclusive. Lines outside the window are still read, since
                    // bucket edges can reach past the request range, but they are not matched.
                    if (time >= request.getStartTimeMs() && time <= request.getEndTimeMs()) {
                        String[] fields = null;
                        // A line that matches several queries adds one hit for each of them.
                        if (patternMatch(logFile, request, fieldSet, fields, lineContent, lineNo, query, time, histo, fileStartTime, fileEndTime, isVerbose)) {
                            hits.incrementAndGet();
                            // sent is the counter passed to search, so the limit applies to the
                            // caller's running total, not only to this file's hits.
                            sent.incrementAndGet();
                        }
                    }
                }
                // Returns the negation of isFinished, so iteration continues only while the
                // request is not finished, and the check runs after every line.
                return !isFinished(request, sent, limit, 0, 0, 0);
            }
        }, false);
        return hits.get();
    }
    
    @Override
    public String toString() {
        // Adds the scanned file's path to the base description.
        return super.toString() + " :" + path;
    }
}
