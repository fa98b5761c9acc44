/*
 * Builds the composite primary key for a PatternIndex from the log id, the field-set id joined to
 * the field name, the query, and the time rounded down to the hour. The four key fields are
 * ordered by their KeyField numbers. Equality and hashing look only at the joined key and the
 * time.
 */
package com.milefen.log.index;

import com.milefen.common.DateUtil;
import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

@Persistent
public class PatternIndexKey {

    @KeyField(1) public int logId;
    @KeyField(2) public String key;
    @KeyField(3) public String pattern;
    @KeyField(4) public long time;

    public PatternIndexKey(){}
    public PatternIndexKey(int logId, String fieldSetId, String field, String query, long time) {
        // Rounds the time down to the hour before storing it, so every time within one hour yields
        // the same key.
        time = DateUtil.convertToTopOfTheHour(time);
        this.logId = logId;
        // The two parts are joined with no separator, so "ab" plus "c" and "a" plus "bc" produce
        // the same key.
        this.key = fieldSetId + field;
        this.pattern = query;
        this.time = time;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[PatternIndexKey:");
        sb.append(" key:").append(key);
        sb.append(" time:").append(time);
        sb.append(" / ").append(DateUtil.shortDateTimeFormat2.print(time));
        sb.append("]");
        return sb.toString();
    }
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + (int) (time ^ (time >>> 32));
        return result;
    }
    /**
     * Log id and pattern are ignored, so keys differing only in those compare equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj.getClass() != getClass())
            return false;
        PatternIndexKey castedObj = (PatternIndexKey) obj;
        return ((key == null) ? (castedObj.key == null) : key.equals(castedObj.key))
                && time == castedObj.time;
    }
    public int getLogId() {
        return logId;
    }
    public String getPattern() {
        return pattern;
    }
}
