/*
 * Tests the hit indexes: PatternIndex and QueryIndex hold Lines (log id, line number, time, file
 * position) for one query, answer time-range lookups and feed batches to a LineHandler. It also
 * checks PatternBucketKey's text round trip, LogFileSeed's increments kept in the JE store, and
 * what PatternStats prints.
 */
package com.milefen.log.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milefen.log.JeStore;
import com.milefen.log.dw.LineKey;
import com.sleepycat.persist.PrimaryIndex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class PatternIndexTest {

	static final long BASE = new org.joda.time.DateTime(2026, 3, 4, 10, 0).getMillis();

	@Rule
	public JeStore je = new JeStore();

	private static List<Line> hits(int count) {
		List<Line> lines = new ArrayList<Line>();
		for (int i = 1; i <= count; i++) lines.add(new Line(1, i * 2, BASE + i * 1000L, i * 80L));
		return lines;
	}

	private static List<Integer> numbers(List<Line> lines) {
		List<Integer> result = new ArrayList<Integer>();
		for (Line line : lines) result.add(line.number());
		return result;
	}

	@Test
	public void patternIndexGivesHitsBetweenTimesAndIsStored() {
		PatternIndex index = new PatternIndex(1, "fs", "host", "ERROR&host", BASE);
		index.addLines(hits(2000));
		assertEquals(2000, index.hitCount());
		assertEquals(2, index.first().number());
		assertEquals(4000, index.last().number());
		assertEquals(2000, index.all().size());
		assertEquals(Long.valueOf(BASE + 3000), index.getTimeForLine(6));
		assertNull(index.getTimeForLine(7));
		// getQueryOnly keeps the text before &, leaving ERROR.
		assertEquals("ERROR", index.getQueryOnly());
		assertEquals(numbers(hits(5).subList(2, 5)), numbers(index.between(BASE + 3000, BASE + 5000, 0)));
		assertEquals(2, index.between(BASE, BASE + 100000, 2).size());

		PrimaryIndex<LineKey, Line> lineIndex = je.store.getPrimaryIndex(LineKey.class, Line.class);
		lineIndex.put(new Line(1, 4, BASE + 2000, 999L));
		final List<Integer> batches = new ArrayList<Integer>();
		final List<Line> handled = new ArrayList<Line>();
		assertTrue(index.between(BASE, BASE + 2000000, new LineHandler() {
			public boolean process(List<Line> lines) {
				batches.add(lines.size());
				handled.addAll(lines);
				return true;
			}
		}, 1, lineIndex));
		assertEquals("[1025, 975]", batches.toString());
		assertEquals(80L, handled.get(0).position());
		assertEquals(999L, handled.get(1).position());

		je.put(PatternIndexKey.class, PatternIndex.class, index);
		// A key whose time is one minute after BASE still finds the index created at BASE.
		PatternIndex stored = je.store.getPrimaryIndex(PatternIndexKey.class, PatternIndex.class).get(new PatternIndexKey(1, "fs", "host", "ERROR&host", BASE + 60000));
		assertEquals(2000, stored.hitCount());
		// A zero-length range at BASE + 2000 gives hit 2, whose position is 160.
		assertEquals(160L, stored.between(BASE + 2000, BASE + 2000, 0).get(0).position());
		try {
			// A start after the end is rejected with IllegalArgumentException.
			index.between(BASE + 1, BASE, 0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void queryIndexHandsHitsOneAtATimeUntilStopped() {
		QueryIndex index = new QueryIndex("/a.log", "disk*full&fs");
		index.addLines(hits(10));
		assertEquals("disk*full", index.getQueryOnly());
		assertEquals(10, index.hitCount());
		assertEquals(2, index.first().number());
		assertEquals(20, index.last().number());
		assertEquals(10, index.all().size());
		// BASE to BASE + 3000 covers hits 1 to 3; BASE itself has no hit.
		assertEquals(numbers(hits(3)), numbers(index.between(BASE, BASE + 3000, 0)));
		assertEquals(2, index.between(BASE, BASE + 3000, 2).size());
		final List<Line> handled = new ArrayList<Line>();
		// Hits arrive one per call, so the handler's false after the fourth stops the walk, and
		// between itself returns false.
		assertTrue(!index.between(BASE, BASE + 10000, new LineHandler() {
			public boolean process(List<Line> lines) {
				handled.addAll(lines);
				return handled.size() < 4;
			}
		}));
		assertEquals(numbers(hits(4)), numbers(handled));
		try {
			index.between(BASE + 1, BASE, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void keepsHitsAtTheSameMillisecond() {
		QueryIndex index = new QueryIndex("/a.log", "ERROR&fs");
		// Three hits share one millisecond; all are kept, in line order.
		index.addLines(Arrays.asList(new Line(1, 1, BASE, 0L), new Line(1, 2, BASE, 80L), new Line(1, 3, BASE, 160L)));
		assertEquals(3, index.hitCount());
		assertEquals(Arrays.asList(1, 2, 3), numbers(index.between(BASE, BASE + 1000, 0)));
	}

	@Test
	public void patternBucketKeyParsesBackFromItsText() {
		PatternBucketKey key = new PatternBucketKey(3, "fs", "host", "disk*full", BASE + 125000);
		// BASE + 125000 is reported by time() as BASE.
		assertEquals(BASE, key.time().longValue());
		// getPattern gives a regular expression in which the * of disk*full matches any text, here
		// the space.
		assertTrue("disk full now".matches(".*" + key.getPattern() + ".*"));
		PatternBucketKey parsed = new PatternBucketKey("/a.log", key.toString());
		assertEquals(key, parsed);
		assertEquals(key.hashCode(), parsed.hashCode());
		assertEquals(key.toString(), parsed.toString());
		assertEquals("host", parsed.getFieldName());
		// toString starts with the log id followed by &fs&, so changing the log id changes the
		// text.
		key.setLogId(4);
		assertTrue(key.toString(), key.toString().startsWith("4&fs&"));
	}

	@Test
	public void logFileSeedHandsOutIncreasingIdsKeptInTheStore() {
		PrimaryIndex<String, LogFileSeed> seeds = je.store.getPrimaryIndex(String.class, LogFileSeed.class);
		LogFileSeed seed = new LogFileSeed(5);
		// increment returns the current value and then advances, 5 then 6; the stored seed, read
		// back under LOG_SEED, continues at 7.
		assertEquals(5, seed.increment());
		assertEquals(6, seed.increment());
		seeds.put(seed);
		assertEquals(7, seeds.get(LogFileSeed.LOG_SEED).increment());
	}

	@Test
	public void patternStatsPrintsFirstAndLastLine() {
		PatternStats stats = new PatternStats("/a.log", "ERROR");
		stats.lineCount(2);
		stats.firstLine(new Line(1, 12, BASE, 3400));
		stats.lastLine(new Line(1, 40, BASE, 9900));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// dumpStats writes to System.out, so output is captured and System.out restored in
		// finally.
		System.setOut(new PrintStream(printed));
		try {
			stats.dumpStats();
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("IndexedHitCount -> 2"));
		assertTrue(text, text.contains("FirstLine -> lineno: 12, position: 3400"));
		assertTrue(text, text.contains("LastLine -> lineno: 40, position: 9900"));
	}
}
