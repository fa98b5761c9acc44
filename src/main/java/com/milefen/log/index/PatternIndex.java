/*
 * Persists the lines that matched one query within one hour, under a PatternIndexKey. Lines go
 * into the shared QueryIndexMap through addLines, and both between methods read a time range back
 * from that map in ascending time order. The handler variant first swaps in the copy stored in a
 * line database when one exists, then passes the lines to the handler in batches. It stops once
 * the handler returns false.
 */
package com.milefen.log.index;

import com.milefen.common.DateUtil;
import com.milefen.log.dw.LineKey;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

@Entity
public class PatternIndex  {
    private static final Logger LOGGER = Logger.getLogger(PatternIndex.class);
    @PrimaryKey
    private PatternIndexKey pattern;

    public String toString() {
        return super.toString() + " " + pattern;
    }
    QueryIndexMap qiMap = new QueryIndexMap();

    @Deprecated
    boolean expectEmbeddedContent = false;

    public PatternIndex(){}

    public PatternIndex(int logId, String fileId, String field, String query, long time){
        this(new PatternIndexKey(logId, fileId, field, query, time));
    }

    public PatternIndex(PatternIndexKey key) {
        this.pattern = key;
    }

    public String getQuery() {
        return pattern.getPattern();
    }

    public String getQueryOnly() {
        // Returns the text before the first "&" of the key's pattern, so "error&f1" gives "error";
        // a pattern with no "&" throws.
        int indexOf = pattern.pattern.indexOf("&");
        if ( indexOf == -1 ) throw new RuntimeException(String.format("Failed to find query in[%s]", pattern));
        return pattern.pattern.substring(0, indexOf);
    }

    public PatternIndexKey getKey() {
        return pattern;
    }

    public void addLines(List<Line> lines) {
        qiMap.put(lines);
    }

    /** Gets the lines that fulfill this query between these times */
    public List<Line> between(long from, long to, int maxLines) {
        // Equal from and to times are allowed; only a reversed range is rejected.
        if (from > to) throw new IllegalArgumentException( String.format("%d > %d. From time must be less than to Time [%s - %s]", from, to, new DateTime(from), new DateTime(to)));

        SortedMap<Long, QueryIndexMap.NumberPos> timeAndLineNum = qiMap.getTimeAndLineNum(from, to);

        List<Line> results = new ArrayList<Line>(timeAndLineNum.size());


        // The sorted map yields times in ascending order, so the earliest matches come first;
        // maxLines of zero or less means no limit, while 2 with five matches returns the first
        // two.
        for (Long time : timeAndLineNum.keySet()) {
            if (maxLines > 0 && results.size() >= maxLines) break;
            results.add(getLine(time));
        }

        return results;
    }

    private Line getLine(long time) {
        return qiMap.getLine(time);
    }
    public Long getTimeForLine(int number) {
        return qiMap.getTimeForLine(number);
    }

    /** Passes the lines for this query between these times to the handler in batches, until the handler returns false */
    public boolean between(long fromTime, long toTime, final LineHandler lineHandler, int fileId, PrimaryIndex<LineKey, Line> lineIndex) {
        if (fromTime > toTime) throw new IllegalArgumentException(
                String.format("%d (%s) > %d (%s). FromTime must be less than ToTime", fromTime, DateUtil.shortDateTimeFormat4.print(fromTime),
                               toTime, DateUtil.shortDateTimeFormat4.print(toTime)));

        SortedMap<Long, QueryIndexMap.NumberPos> _timeAndLineNumSubSet = qiMap.getTimeToNumber(fromTime, toTime);
        boolean keepGoing = true;
        int count = 0;
        Long msgId;
        // A batch is sent only after the segment grows past this size, so full batches carry 1025
        // lines.
        int maxLines = 1024;
        List<Line> segment = new ArrayList<Line>();
        for (Iterator<Long> iterator = _timeAndLineNumSubSet.keySet().iterator(); iterator.hasNext() && keepGoing; ) {
            msgId = iterator.next();

            Line line = getLine(msgId);
            try {
                // prefer the stored line when the line index has it
                if (lineIndex != null) {
                    // Looks the line up by file id and line number without a transaction;
                    // uncommitted reads avoid waiting on locks held by writers.
                    Line dbLine = lineIndex.get(null, new LineKey(fileId, line.number()), LockMode.READ_UNCOMMITTED);
                    if (dbLine !=null) line = dbLine;
                }
                segment.add(line);
            } catch (DatabaseException e) {
                LOGGER.warn(e.getMessage(), e);
            }
            // The handler's answer decides whether the loop continues; false ends iteration after
            // the current line.
            if ( segment.size() > maxLines) {
                keepGoing = lineHandler.process(segment);
                segment.clear();
            }
            count++;
        }
        // Sends the final partial batch only when the handler has not already stopped; the return
        // value is false exactly when the handler asked to stop.
        if (keepGoing && segment.size() > 0) keepGoing = lineHandler.process(segment);

        return keepGoing;
    }

    public List<Line> all() {
        return qiMap.all();
    }

    public Line first() {
        return qiMap.first();
    }

    public Line last() {
        return qiMap.last();
    }
    public int hitCount() {
        return qiMap.hitCount();
    }

}
