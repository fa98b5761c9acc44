/*
 * A stored hit keyed by log id and line number, with its time and position; QueryIndexMap keeps
 * hits as time-to-number-and-position entries and rebuilds Line objects from them.
 */
package com.milefen.log.index;

import com.milefen.log.dw.LineKey;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * A hit: a line of a log with its time and its position in the file.
 */
@Entity
public class Line {

	@PrimaryKey
	LineKey key;
	long time;
	long position;

	/**
	 * JE rebuilds entities through this constructor.
	 */
	Line() {
	}

	public Line(int logId, int number, long time, long position) {
		this.key = new LineKey(logId, number);
		this.time = time;
		this.position = position;
	}

	public int number() {
		return key.number;
	}

	public long time() {
		return time;
	}

	public long position() {
		return position;
	}
}
