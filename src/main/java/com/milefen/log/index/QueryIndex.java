/*
 * Persists the lines that matched one query string, which serves as the primary key. Lines are
 * added one by one into the QueryIndexMap. They are read back by time range either as a list or by
 * passing each line to a handler separately. Both read methods walk the matching times in
 * ascending order.
 */
package com.milefen.log.index;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import org.apache.log4j.Logger;

@Entity
public class QueryIndex {
    private static final Logger LOGGER = Logger.getLogger(QueryIndex.class);
    @PrimaryKey
    private String query;
    QueryIndexMap qiMap = new QueryIndexMap();

    /**
     * The persistence layer uses this no-argument constructor when it loads stored records.
     */
    private QueryIndex(){}

    public QueryIndex(String fileId, String query) {
        this.query = query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
    public String getQuery() {
        return query;
    }

    public String getQueryOnly() {
        // Returns the text before the first "&" of the query, so "error&f1" gives "error"; a query
        // with no "&" throws.
        int indexOf = query.indexOf("&");
        if ( indexOf == -1 ) throw new RuntimeException(String.format("Failed to find query in[%s]", query));
        return query.substring(0, indexOf);
    }
    public void addLines(List<Line> lines) {
        // Each line is put separately, whereas PatternIndex hands the whole list to the map in one
        // call.
        for (Line line : lines) {
            qiMap.put(line);
        }
    }

    /** Gets the lines that fulfill this query between these times */
    public List<Line> between(long from, long to, int maxLines) {
        if (from > to) throw new IllegalArgumentException( String.format("%d > %d. From time must be less than to Time", from, to));

        SortedMap<Long, QueryIndexMap.NumberPos> timeAndLineNum = qiMap.getTimeAndLineNum(from, to);

        List<Line> results = new ArrayList<Line>(timeAndLineNum.size());


        for (Long time : timeAndLineNum.keySet()) {
            // A maxLines of zero or less means no limit; the earliest matches are kept when the
            // limit cuts the list short.
            if (maxLines > 0 && results.size() >= maxLines) break;
            results.add(getLine(time));
        }

        return results;
    }

    private Line getLine(long time) {
        return qiMap.getLine(time);
    }

    /** Calls the handler with each line for this query between these times, one at a time, until the handler returns false */
    public boolean between(long from, long to, final LineHandler callback) {
        if (from > to) throw new IllegalArgumentException( String.format("%d > %d. From time must be less than to Time", from, to));

        SortedMap<Long, QueryIndexMap.NumberPos> timeAndLineNum = qiMap.getTimeToNumber(from, to);
        boolean keepGoing = true;
        // Stops as soon as the callback returns false; an empty range returns true without calling
        // the callback.
        for (Iterator<Long> iterator = timeAndLineNum.keySet().iterator(); iterator.hasNext() && keepGoing; ) {
            Long msgId = iterator.next();

            Line line = getLine(msgId);
            // Wraps the single line in a fixed-size list because the handler accepts only lists.
            List<Line> asList = Arrays.asList(line);
            keepGoing = callback.process(asList);
        }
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
