/*
 * A stored entity for one time bucket of a log file. Its key holds the log id and start time; the
 * other fields hold the last line's time, the first and last line numbers and where the first line
 * starts. Indexer.find returns these in time order, and Example.index writes one for each minute.
 */
package com.milefen.log.index;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * The lines of a log file that fall in one time bucket, and where the first of them starts.
 */
@Entity
public class Bucket {

	@PrimaryKey
	BucketKey key;
	public long lastTime;
	public int firstLine;
	public int lastLine;
	long startingPosition;

	/**
	 * Used by JE to rebuild the entity.
	 */
	Bucket() {
	}

	public Bucket(int logId, long time, long lastTime, int firstLine, int lastLine, long startingPosition) {
		this.key = new BucketKey(logId, time);
		this.lastTime = lastTime;
		this.firstLine = firstLine;
		this.lastLine = lastLine;
		this.startingPosition = startingPosition;
	}

	public long time() {
		return key.time;
	}

	public long lastTime() {
		return lastTime;
	}

	public int firstLine() {
		return firstLine;
	}

	public int lastLine() {
		return lastLine;
	}

	public long startingPosition() {
		return startingPosition;
	}

	public boolean containsLine(int line) {
		return line >= firstLine && line <= lastLine;
	}
}
