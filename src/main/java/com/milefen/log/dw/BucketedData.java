package com.milefen.log.dw;

import com.milefen.common.StringUtil;
import com.milefen.log.LogProperties;
import com.sleepycat.je.LockMode;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Days;

/**
 * Bucket contents for a range of lines - in one of two states
 * 1). 'live' state - line keys are held here and the lines themselves are stored individually
 * 2). archived state (uses serialisation, which is done by PersistentProxy)
 * 
 */
@Entity
public class BucketedData {

	
	private static final Logger LOGGER = Logger.getLogger(BucketedData.class);


	@PrimaryKey BucketKey key;

	public static int lineRange = LogProperties.getBucketLineLength();

	private short lineCount;

	long created = DateTimeUtils.currentTimeMillis();
	
	private BucketDataLines lineData;
	
	private List<LineKey> lines = new ArrayList<LineKey>();
	
	boolean dirty;

	public BucketedData() {}
	
	/**
	 * An empty list throws here, because the first line is read to set the bucket key. A bucket
	 * with lineData set is archived, and new lines go straight into it.
	 */
	public ArrayList<LineKey> addLines(List<Line> lines, PrimaryIndex<LineKey, Line> linePI) {
		checkKey(lines.get(0));
		
		if (this.lineData == null) {
			return addLiveLines(lines, linePI);
		} else {
			return addArchivedLines(lines);
		}
	}
	
	private ArrayList<LineKey> addArchivedLines(List<Line> lines) {
		ArrayList<LineKey> result = new ArrayList<LineKey>();
		boolean added = false;
		for (Line line : lines) {
			boolean add = lineData.add(line);
			// added ends up true if lineData accepted at least one line. Only then is the bucket
			// marked dirty and re-sorted. Keys are returned for every line either way.
			if (!added & add) added = true;
			result.add(line.key);
		}
		if (added) {
			dirty = true;
			LOGGER.info("Adding to Archive:"+this.key + " kl:"+ lines.get(0).key + " size:"+lines.size());
			lineData.sort();
		}
		return result;		
	}

	short countLines(String[] content) {
		// Starts at 1 and adds only the extra lines of each multi-line element. For {"a\nb\nc",
		// "d"} the result is 1 + 2 = 3, so single-line elements add nothing.
		short result = 1;
		for (String string : content) {
			int value = countLines(string);
			if (value > 1) result += (value-1);
		}
		return result;
	}

	short countLines(String content) {
		// The piece count is narrowed to short, so it wraps above 32767.
		return (short)StringUtil.splitRE("\n", content).length;
	}

	/**
	 * Adds the keys of the Lines to this bucket, storing the Lines when the batch is small enough
	 * @param linePI 
	 * @return keys of the lines that can be deleted from the store
	 */
	private ArrayList<LineKey> addLiveLines(List<Line> lines, PrimaryIndex<LineKey, Line> linePI) {
		// Lines are stored one by one only when the batch is smaller than lineRange. A larger
		// batch is copied straight into lineData by archive().
		boolean linesAreStored = lines.size() < lineRange;
		Line lastLine = null;
		for (Line line : lines) {
			if (linesAreStored) {
				this.lines.add(line.key);
				linePI.putNoReturn(line);
			}
			lineCount += countLines(line.content);
			lastLine = line;
		}
		dirty = true;
		return archive(lastLine, linePI, linesAreStored, lines);
	}


	/**
	 * Makes the (de)serializable Object from the data that were stored
	 * @param linePI
	 * @param linesAreStored
	 * @param lines
	 * @return keys of the lines that can be deleted from the store
	 */
	public ArrayList<LineKey> archive(Line lastLine, PrimaryIndex<LineKey, Line> linePI, boolean linesAreStored,
			List<Line> lines) {
		
		// Batch not stored: the live lines are pulled back from linePI, the batch is appended, and
		// every live key is handed back for deletion.
		if (!linesAreStored) {
			if (lineData == null) lineData = new BucketDataLines();
			lineData.key = key.toString();
			archiveMyLines(linePI);
			for (Line line : lines) {
				lineData.add(line);
			}
			ArrayList<LineKey> linesToDelete = new ArrayList<LineKey>(this.lines);
			this.lines.clear();
			return linesToDelete;
		} else {
			
			// The following will archive ONLY IF
			// 1.) there are lines but no last line
			// 2.) the last line added reaches the end of the bucket
			if (lines.size() > 0 && lastLine == null ||
					lastLine != null &&isLastLine(lastLine)) {
				// The bucket is sealed into lineData once a stored batch reaches the bucket's end.
				// The live keys are then returned so their rows can be removed.
				lineData = new BucketDataLines();
				lineData.key = key.toString();
				archiveMyLines(linePI);
				ArrayList<LineKey> linesToDelete = new ArrayList<LineKey>(this.lines);
				this.lines.clear();
				return linesToDelete;
			} else {
				return new ArrayList<LineKey>();
			}
		}
	}

	private void archiveMyLines(PrimaryIndex<LineKey, Line> linePI) {
		
		for (LineKey key : lines) {
			Line line = linePI.get(key);
			lineData.add(line);
		}
	}

	private boolean isLastLine(Line line) {
		// A multi-line entry covers several numbers. Number 98 with 3-line content ends at 100, so
		// a toLine() of 100 counts as full.
		int realLineNumber = line.key.number + (countLines(line.content)-1);
		return realLineNumber >= key.toLine();
	}
	public int getAgeInDays() {
		// Whole days between the dates, so created on 31 December and now 2 January gives 2. A
		// creation time in the future gives today's day of year.
		int daysAge = Days.daysBetween(new DateTime(created).toLocalDate(), new DateTime().toLocalDate()).getDays();
		if (daysAge < 0) { 
			return new DateTime().getDayOfYear();
		}
		return daysAge;
	}

	

	/**
	 * The key is set only once, from the first line ever added.
	 */
	private void checkKey(Line line) {
		if (key == null) {
			key = new BucketKey(line.key.logId, line.number());
		}
	}

	/**
	 * Fetches a line
	 * 
	 * @param lineNumber
	 * @param linePI
	 * @return
	 */
	public Line getLine(int lineNumber, PrimaryIndex<LineKey, Line> linePI) {
		if (lineData ==null) {
			// READ UNCOMMITTED means that we might not get 'latest' data - but the answer is likely to still be right
			return linePI.get(null, new LineKey(key.fileId, lineNumber), LockMode.READ_UNCOMMITTED);
		} else {
			// If the line is not in the archive, the store is read instead.
			Line line = lineData.get(lineNumber);
			if (line == null) {
				line = linePI.get(null, new LineKey(key.fileId, lineNumber), LockMode.READ_UNCOMMITTED);
			}
			return line;
		}
	}
	
	/**
	 * for iteration
	 * 
	 * @param linePI
	 * @return
	 */
	public List<Line> getLines(PrimaryIndex<LineKey, Line> linePI) {
		if (lineData ==null) {
			ArrayList<Line> result = new ArrayList<Line>();
			for (LineKey lineKey : this.lines) {
				result.add(linePI.get(lineKey));
			}
			return result;
		}
		// Callers get lineData's own list.
		return lineData.lines; 
		
	}

	public BucketDataLines getLineData() {
		return lineData;
	}
	public List<LineKey> getLiveLineData() {
		return lines;
	}
	public boolean isArchived() {
		return lineData != null;
	}

	public short getLineCount() {
		return lineCount;
	}
	

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		
	}

	public boolean isDirty() {
		return this.dirty;
	}
}
