/*
 * Keeps the hits of one query for one log in a TreeMap keyed by time, so range lookups, first and
 * last follow straight from the map's order. Every time key is unique, which put keeps by moving a
 * clashing hit forward one millisecond at a time. The other methods rebuild Line objects from the
 * stored number and position, using the log id of the last hit put.
 */
package com.milefen.log.index;

import com.sleepycat.persist.model.Persistent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The hits of a query by time, each with its line number and position.
 */
@Persistent
public class QueryIndexMap {

	int logId;
	/**
	 * Persisted with the object and sorted by time.
	 */
	TreeMap<Long, NumberPos> timeToNumber = new TreeMap<Long, NumberPos>();

	public void put(Line line) {
		// Every put overwrites the log id, so all hits are expected to come from one log.
		logId = line.key.logId;
		// a hit at a time already taken goes to the next free millisecond
		long time = line.time();
		while (timeToNumber.containsKey(time)) time++;
		// Example: three hits at 1000 are kept at 1000, 1001 and 1002, so getLine can return a
		// time later than the line's own.
		timeToNumber.put(time, new NumberPos(line.number(), line.position()));
	}

	public void put(List<Line> lines) {
		for (Line line : lines) {
			put(line);
		}
	}

	/**
	 * Hits from from to to, both inclusive.
	 */
	public SortedMap<Long, NumberPos> getTimeAndLineNum(long from, long to) {
		// A live view: later puts inside the range show up in it, and putting while walking it can
		// throw ConcurrentModificationException.
		return timeToNumber.subMap(from, true, to, true);
	}

	/**
	 * A copy, so hits may be added while it is walked.
	 */
	public SortedMap<Long, NumberPos> getTimeToNumber(long from, long to) {
		return new TreeMap<Long, NumberPos>(getTimeAndLineNum(from, to));
	}

	public Line getLine(long time) {
		NumberPos numberPos = timeToNumber.get(time);
		if (numberPos == null) return null;
		// A new Line is built on each call, so changing it does not change the map.
		return new Line(logId, numberPos.number, time, numberPos.pos);
	}

	public Long getTimeForLine(int number) {
		// Walks every hit until the number matches, so the cost grows with the number of hits;
		// gives null when the number is absent.
		for (Map.Entry<Long, NumberPos> entry : timeToNumber.entrySet()) {
			if (entry.getValue().number == number) return entry.getKey();
		}
		return null;
	}

	public List<Line> all() {
		List<Line> results = new ArrayList<Line>();
		for (Long time : timeToNumber.keySet()) {
			results.add(getLine(time));
		}
		return results;
	}

	public Line first() {
		return timeToNumber.isEmpty() ? null : getLine(timeToNumber.firstKey());
	}

	public Line last() {
		return timeToNumber.isEmpty() ? null : getLine(timeToNumber.lastKey());
	}

	public int hitCount() {
		// One entry per hit, because put moves clashing times apart.
		return timeToNumber.size();
	}

	@Persistent
	public static class NumberPos {
		int number;
		long pos;

		NumberPos() {
		}

		NumberPos(int number, long pos) {
			this.number = number;
			this.pos = pos;
		}
	}
}
