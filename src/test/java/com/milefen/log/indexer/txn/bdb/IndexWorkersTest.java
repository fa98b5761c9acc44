/*
 * Exercises the Berkeley DB JE transaction workers that read the log index: field sets, log file
 * records, per-minute buckets, line lookups by number, time and pattern, and the line key
 * comparator. Each test runs a worker through a TransactionRunner on the JeStore rule's
 * environment and reads the results off the same worker afterwards. All tests share the fixture
 * stored in @Before: one field set, file 1, three buckets and one pattern index holding two lines.
 */
package com.milefen.log.indexer.txn.bdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milefen.log.JeStore;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.index.Bucket;
import com.milefen.log.index.BucketKey;
import com.milefen.log.index.Line;
import com.milefen.log.index.LogFile;
import com.milefen.log.index.PatternIndex;
import com.milefen.log.index.PatternIndexKey;
import com.sleepycat.collections.TransactionRunner;
import com.sleepycat.collections.TransactionWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class IndexWorkersTest {

	/**
	 * Every fixture time is an offset from BASE, and buckets are MINUTE apart.
	 */
	static final long BASE = new DateTime(2026, 3, 4, 10, 0).getMillis();
	static final long MINUTE = 60000L;

	@Rule
	public JeStore je = new JeStore();

	@Before
	public void storeIndex() {
		FieldSet fieldSet = new FieldSet("fs", "(\\S+)");
		fieldSet.fields.add(new FieldSet.Field("host", true));
		je.put(String.class, FieldSet.class, fieldSet);
		je.put(String.class, LogFile.class, new LogFile("/a.log", 1, "fs", BASE + 3 * MINUTE));
		for (int i = 0; i < 3; i++) {
			je.put(BucketKey.class, Bucket.class, new Bucket(1, BASE + i * MINUTE, BASE + i * MINUTE + 50000, i * 10 + 1, i * 10 + 10, i * 500));
		}
		PatternIndex index = new PatternIndex(1, "fs", "host", "ERROR&host", BASE);
		index.addLines(Arrays.asList(new Line(1, 2, BASE + 1000, 80), new Line(1, 15, BASE + MINUTE + 5000, 700)));
		je.put(PatternIndexKey.class, PatternIndex.class, index);
	}

	/**
	 * The worker is handed back so that its result getters can be read after the transaction has
	 * run.
	 */
	private <T extends TransactionWorker> T run(T worker) throws Exception {
		new TransactionRunner(je.env).run(worker);
		return worker;
	}

	private static List<Integer> numbers(List<Line> lines) {
		List<Integer> result = new ArrayList<Integer>();
		for (Line line : lines) result.add(line.number());
		return result;
	}

	/**
	 * Both ends are inclusive: range(11, 20) gives ten numbers.
	 */
	private static List<Integer> range(int from, int to) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = from; i <= to; i++) result.add(i);
		return result;
	}

	@Test
	public void workersReadFilesBucketsAndFieldSets() throws Exception {
		assertEquals("host", run(new FieldSetGetTxn(je.store, "fs")).get().fields.get(0).name);
		assertNull(run(new FieldSetGetTxn(je.store, "none")).get());
		assertTrue(run(new IsLogFileIndexed(je.store, "/a.log")).getResults());
		assertTrue(!run(new IsLogFileIndexed(je.store, "/b.log")).getResults());
		assertTrue(!run(new IsLogFileIndexed(je.store, null)).getResults());

		List<DateTime> times = run(new FileStartAndEndTimes(je.store, 1)).getResults();
		assertEquals(Arrays.asList(new DateTime(BASE), new DateTime(BASE + 2 * MINUTE)), times);
		assertTrue(run(new FileStartAndEndTimes(je.store, 2)).getResults().isEmpty());

		// The window BASE+30 s to BASE+90 s overlaps bucket 0, which ends at BASE+50 s, and bucket
		// 1, which starts at BASE+60 s. Bucket 2 starts at BASE+120 s and is left out, and the two
		// hits come back in time order.
		List<Bucket> found = run(new FindBucketTrans(je.store, 1, BASE + 30000, BASE + MINUTE + 30000)).results();
		assertEquals(2, found.size());
		assertEquals(BASE + MINUTE, found.get(1).time());
		assertEquals(11, run(new FindBucketTransForLine(je.store, 1, 15)).results().firstLine());
		assertNull(run(new FindBucketTransForLine(je.store, 1, 31)).results());
	}

	@Test
	public void fileEndPosAndLastLineReadsTheLastBucket() throws Exception {
		// These are the position and last line of the last bucket. A file with no buckets gives
		// zeros, not null.
		assertEquals("[1000, 30]", Arrays.toString(run(new FileEndPosAndLastLine(je.store, 1)).getResults()));
		assertEquals("[0, 0]", Arrays.toString(run(new FileEndPosAndLastLine(je.store, 2)).getResults()));
	}

	@Test
	public void workersGiveLinesByNumberTimeAndPattern() throws Exception {
		List<Line> byNumber = run(new LinesForLineNumbersTrans(je.store, 1, 12, 18)).results();
		assertEquals(range(11, 20), numbers(byNumber));
		assertEquals(500L, byNumber.get(0).position());
		// A range wider than the file is clipped to the lines that exist, 1 to 30.
		assertEquals(range(1, 30), numbers(run(new LinesForLineNumbersTrans(je.store, 1, 0, 100)).results()));

		List<Line> byTime = run(new LinesForTimeTrans(je.store, 1, BASE + MINUTE + 5000, 15)).results();
		assertEquals(range(11, 25), numbers(byTime));
		assertEquals(BASE + 2 * MINUTE, byTime.get(14).time());
		// A start time after the last bucket gives an empty list, not null.
		assertTrue(run(new LinesForTimeTrans(je.store, 1, BASE + 5 * MINUTE, 15)).results().isEmpty());

		List<Line> matching = run(new LinesMatchIngIndexPatternTrans(je.store, 1, "fs", "host", "ERROR&host", BASE, BASE + 10 * MINUTE, 10)).results();
		assertEquals(Arrays.asList(2, 15), numbers(matching));
		assertEquals(Arrays.asList(15), numbers(run(new LinesMatchIngIndexPatternTrans(je.store, 1, "fs", "host", "ERROR&host", BASE + 2000, BASE + 10 * MINUTE, 10)).results()));
	}

	@Test
	public void lineComparatorOrdersByTimeThenLine() {
		// Keys are time:line and are compared as numbers on both parts. So 9:5 comes before 9:12,
		// and 9 comes before 10, which is not the order a plain string sort would give.
		List<String> keys = new ArrayList<String>(Arrays.asList("10:1", "9:5", "10:0", "9:12"));
		Collections.sort(keys, new LineComparator());
		assertEquals(Arrays.asList("9:5", "9:12", "10:0", "10:1"), keys);
	}
}
