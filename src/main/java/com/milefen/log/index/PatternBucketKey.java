/*
 * Identifies one bucket of pattern matches by log id, field id, field name, pattern and hour. A
 * key is either built from its parts or parsed back from the "&"-joined string that toString
 * produces. Building from parts turns the simple query into a regular expression and rounds the
 * time down to the hour. Parsing takes the stored pattern and time exactly as written. Sorting
 * compares the hour only, while equals compares every field.
 */
package com.milefen.log.index;

import com.milefen.common.DateUtil;
import com.milefen.common.regex.SimpleQueryConvertor;

public class PatternBucketKey implements Comparable<PatternBucketKey> {


    /**
     * Separates the five parts in the string form, so no part may contain it or parsing would see
     * extra pieces.
     */
    static final String DELIM="&";

    private int logId;
    private String fieldId;
    private String fieldName;
    private String pattern;
    private long time;

    public PatternBucketKey(int logId, String fieldId, String fieldName, String pattern, long time) {
        this.logId = logId;
        this.fieldId = fieldId;
        this.fieldName = fieldName;

        this.pattern = new SimpleQueryConvertor().convertSimpleToRegExp(pattern);
        // Rounding down to the top of the hour puts every time within the same hour into one
        // bucket.
        this.time = DateUtil.convertToTopOfTheHour(time);
    }

    /**
     * Expects the toString layout logId&fieldId&fieldName&pattern&time, for example
     * "3&f1&msg&err.*&7200000"; a non-numeric first or last part throws NumberFormatException, and
     * fewer than five parts throws ArrayIndexOutOfBoundsException.
     */
    public PatternBucketKey(String fileId, String key) {

        String[] split = key.split(DELIM);

        this.logId = Integer.parseInt(split[0]);
        this.fieldId = split[1];
        this.fieldName = split[2];
        this.pattern = split[3];
        this.time = Long.parseLong(split[4]);


    }

    public String getPattern() {
        return pattern;
    }

    public void setLogId(int newLogId) {
        this.logId = newLogId;
        // Drops the cached string so the next toString includes the new log id.
        _toString_ = null;
    }

    /**
     * Caches the joined string form, built on first use.
     */
    private transient String _toString_ = null;

    @Override
    public String toString() {
        if (_toString_ == null) {
            _toString_ = String.format("%s%s%s%s%s%s%s%s%s", logId, DELIM, fieldId, DELIM, fieldName, DELIM, pattern, DELIM, time);
        }
        return _toString_;
    }

    public Long time() {
        return new Long(time);
    }

    /**
     * Only the hour matters here, so two keys for different patterns in the same hour compare as 0
     * even though equals returns false.
     */
    public int compareTo(PatternBucketKey o) {

        return new Long(this.time).compareTo(o.time());
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((DELIM == null) ? 0 : DELIM.hashCode());
        result = prime * result + (logId ^ (logId >>> 32));
        result = prime * result
                + ((fieldId == null) ? 0 : fieldId.hashCode());
        result = prime * result
                + ((fieldName == null) ? 0 : fieldName.hashCode());
        result = prime * result
                + ((pattern == null) ? 0 : pattern.hashCode());
        result = prime * result + (int) (time ^ (time >>> 32));
        return result;
    }

    /**
     * Requires the exact same class and equal values in all five fields, with two nulls counting
     * as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj.getClass() != getClass())
            return false;
        PatternBucketKey castedObj = (PatternBucketKey) obj;
        return logId == castedObj.logId
                && ((fieldId == null) ? (castedObj.fieldId == null)
                : fieldId.equals(castedObj.fieldId))
                && ((fieldName == null) ? (castedObj.fieldName == null)
                : fieldName.equals(castedObj.fieldName))
                && ((pattern == null) ? (castedObj.pattern == null)
                : pattern.equals(castedObj.pattern))
                && time == castedObj.time;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }
}
