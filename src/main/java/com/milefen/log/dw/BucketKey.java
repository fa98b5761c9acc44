/*
 * Persistent composite key for a bucket: a fileId plus a fromLine rounded down to a multiple of
 * BucketedData.lineRange, so every line number maps to the key of the bucket holding it. equals
 * and hashCode use both fields.
 */
package com.milefen.log.dw;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

@Persistent
public class BucketKey {

	@KeyField(1) public int fileId;
	@KeyField(2) public int fromLine;
	
	/**
	 * No-argument constructor for the persistence layer.
	 */
	public BucketKey() {
	}
	public BucketKey(int fileId, int fromLine) {
		this.fileId = fileId;
		if (fromLine < 0) fromLine=1;
		this.fromLine = (fromLine / BucketedData.lineRange) * BucketedData.lineRange;
	}
	
	public final boolean containsRange(int firstLine, int lastLine) {
		int thisBucketStart = fromLine;
		int thisBucketEnd = toLine();
		// Both ends are inclusive. So with fromLine 200 and lineRange 100, a range that starts at
		// 300 does not match.
		return firstLine <= thisBucketEnd  && lastLine >= thisBucketStart;
	}

	public final boolean contains(int line) {
		int thisBucketEnd = fromLine + BucketedData.lineRange - 1;
		if (line >= fromLine && line <= thisBucketEnd) return true;
		return false;
	}

	public final String toString() {
		return String.format("BK:%d %d-%d", fileId, fromLine , fromLine + BucketedData.lineRange - 1 ) ;
	}
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + fileId;
		result = prime * result + fromLine;
		return result;
	}
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a BucketKey.
		if (obj.getClass() != getClass())
			return false;
		BucketKey castedObj = (BucketKey) obj;
		return (fileId == castedObj.fileId) && (fromLine == castedObj.fromLine);
	}
	public final int toLine() {
		return fromLine + BucketedData.lineRange - 1;
	}
	public int numberOfLines() {
		return (toLine() - fromLine) + 1;
	}
}
