/*
 * Builds its own aggregate functions from the data it receives, but only when a summary is
 * required. The first time each field set id arrives, every summary field not yet seen by name
 * gets a Count and a CountUnique with fixed limits. Counting is then passed on to Bucket.increment
 * with empty application and instance names. In multi-type mode only fields whose names start with
 * an underscore get functions. When no summary is required, increment does nothing at all.
 */
package com.milefen.log.search;

import com.milefen.common.UID;
import com.milefen.common.regex.MatchResult;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.search.functions.Count;
import com.milefen.log.search.functions.CountUnique;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class AutoCountingBucket extends Bucket {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(AutoCountingBucket.class);
    private static final String EMPTY_STRING = "";
    public static final String AUTO_TAG_CU = "_CU_";
    /**
     * Ids of field sets whose fields have already been examined, so later increments for the same
     * field set skip the field loop.
     */
    private transient Set<String> processedFieldSet = new HashSet<String>();
    public AutoCountingBucket() {
        super();
    }
    
    /**
     * Gets a fresh UUID id and a copy-on-write function list, whose iterators see a stable
     * snapshot while functions are appended.
     */
    public AutoCountingBucket(String subscriber) {
        super();
        this.subscriber = subscriber;
        this.id = UID.getUUID();
        LOGGER.debug("Created:" + subscriber);
        this.functions = new CopyOnWriteArrayList<Bucket.Function>();
    }
    
    /**
     * Field names that already have their two functions. Keyed by name alone, so the same name in
     * a second field set gets no second pair.
     */
    Set<String> fieldsAdded = new HashSet<String>();
    /**
     * Set by setMutliType and never cleared.
     */
    private boolean multipleTypes;
    @Override
        public void increment(FieldSet fieldSet, String[] fields, String applicationName, String instanceName, long bucketTimeMs,
                long fromFileStartTime, long fromFileEndTime, int lineNumber, String originalLine, MatchResult matchResult,  boolean isSummaryRequired, long bucketStartTime, long bucketEndTime) {
            if (isSummaryRequired) {
                // Guards both sets and the appends to functions, while super.increment runs
                // outside the lock.
                synchronized (this) {
                        // The set is transient, so a deserialized bucket starts a new one.
                        if (processedFieldSet == null) processedFieldSet = new HashSet<String>();
                        if (!processedFieldSet.contains(fieldSet.id)) { 
                            processedFieldSet.add(fieldSet.id);
                            for (FieldSet.Field field : fieldSet.fields) {
                                // Example: in multi-type mode "_host" is examined but "host" is
                                // skipped.
                                if (multipleTypes && !field.name.startsWith("_")) continue;
                                if (field.isSummary()) { 
                                    if (fieldsAdded.contains(field.name)) continue;
                                    fieldsAdded.add(field.name);
                                    LOGGER.debug("Created FUNCTION:" + subscriber + "  " + fieldSet.id + "." + field.name);
                                    // The Count takes the field's own name, and the CountUnique
                                    // below appends AUTO_TAG_CU. Example: field "user" yields
                                    // functions "user" and "user_CU_".
                                    Count count = new Count(field.name, EMPTY_STRING, field.name);
                                    count.setTopLimit(5);
                                    count.setMaxAggSize(1024);
                                    super.functions.add(count);
                                    CountUnique cUnique = new CountUnique(field.name + AUTO_TAG_CU, EMPTY_STRING, field.name);
                                    cUnique.setMaxAggSize(50);
                                    cUnique.setMaxUnique(50);
                                    super.functions.add(cUnique);
                                }
                            }
                        }
                }
                // Runs after the functions exist, so the line just seen is counted by them too.
                super.increment(fieldSet, fields, "", "" , bucketTimeMs, fromFileStartTime, fromFileEndTime, lineNumber, originalLine, matchResult, isSummaryRequired, bucketStartTime, bucketEndTime);
            }
    }
    public void setMutliType() {
        this.multipleTypes = true;
    }
}
