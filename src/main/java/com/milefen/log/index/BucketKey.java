/*
 * The composite primary key of Bucket; JE compares the key fields in the order of their KeyField
 * numbers.
 */
package com.milefen.log.index;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Ordered by logId, then the bucket's start time.
 */
@Persistent
public class BucketKey {

	@KeyField(1) public int logId;
	@KeyField(2) public long time;

	/**
	 * JE needs this no-argument constructor.
	 */
	public BucketKey() {
	}

	public BucketKey(int logId, long time) {
		this.logId = logId;
		this.time = time;
	}

	public long getTimeMs() {
		return time;
	}
}
