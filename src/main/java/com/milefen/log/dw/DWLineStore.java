/*
 * Contract for storing log lines by file id and line number and reading them back, whether one at
 * a time, as a range or by scanning with a LineIterator, along with archiving, file deletion and
 * reporting.
 */
package com.milefen.log.dw;

import java.util.List;

public interface DWLineStore {

	void archive(int logId);

	void iterateLines(int fileId, int firstLine, int lastLine, LineIterator lineIterator, boolean breakLines);

	void add(List<Line> lines);
	void add(Line... line);
	boolean iterateLines(int fileId, LineIterator lineIterator, int... number);
	String readLine(int logId, int number);
	void start();
	void stop();

	int deleteFile(int... logId);

	List<String> readLines(int logId, int from, int to);

	List<String> readLinesUntilWeGetSome(int logId, int from, int to, int maxLine);

	ReportBadLinesTxn dumpStats(DWCallback dwCallback);

	// returns matching line, else -1
	int nextMatchingLine(int fileId, int startLine, int lastLine, String toMatch, boolean firstMatch);


	/**
	 * Passed to dumpStats so that the report can ask whether a file id isOrphand and look up its
	 * filename.
	 */
	public interface DWCallback {
		boolean isOrphand(int fileId);
		String getFilename(int fileId);
	}
}
