/*
 * Holds one persisted counter record; every instance gets the same fixed key, so only one seed
 * exists per store.
 */
package com.milefen.log.index;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

@Entity
public class LogFileSeed {
    @PrimaryKey
    String id;
    public int value;

    public static final String LOG_SEED = "LOG_SEED";

    public LogFileSeed() {
        this.id = LOG_SEED;
    }

    public LogFileSeed(int value) {
        this.id = LOG_SEED;
        this.value = value;

    }

    /**
     * Returns the value before adding one, so a seed holding 5 returns 5 and then holds 6.
     */
    public synchronized int increment() {
        return value++;
    }
}
