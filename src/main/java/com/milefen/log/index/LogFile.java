/*
 * A stored entity that maps a file's path to its numeric id, the id of its FieldSet and the time
 * of its last line. The id is the log id that Bucket keys carry, and Indexer.find resolves a path
 * through it.
 */
package com.milefen.log.index;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * An indexed log file, keyed by its path.
 */
@Entity
public class LogFile {

	@PrimaryKey
	String path;
	int id;
	public String fieldSetId;
	long endTime;

	LogFile() {
	}

	public LogFile(String path, int id, String fieldSetId, long endTime) {
		this.path = path;
		this.id = id;
		this.fieldSetId = fieldSetId;
		this.endTime = endTime;
	}

	public int getId() {
		return id;
	}

	public long getEndTime() {
		return endTime;
	}
}
