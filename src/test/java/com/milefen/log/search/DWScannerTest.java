/*
 * Runs DWScanner over lines held in the JE-backed DWLineStoreImpl and checks how hits, scanned
 * counts and function results land in a list of time-slot maps. storeLog writes a field set, a log
 * file record, twelve lines and two index buckets. search wraps each query of a request in a
 * HistoEvent that shares one histogram, so repeated searches add to the same buckets. The request
 * spans two minutes in two slots, one per stored bucket.
 */
package com.milefen.log.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milefen.log.JeStore;
import com.milefen.log.dw.DWLineStoreImpl;
import com.milefen.log.dw.Line;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.index.BucketKey;
import com.milefen.log.index.LogFile;
import com.milefen.log.space.LogRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class DWScannerTest {

	/**
	 * Public and static so that other tests can reuse the same times and stored log.
	 */
	public static final long BASE = new DateTime(2026, 3, 4, 10, 0).getMillis();

	@Rule
	public JeStore je = new JeStore();
	private DWLineStoreImpl dw;

	/**
	 * Twelve lines ten seconds apart over two minutes; every third is an ERROR, hosts alternate.
	 */
	public static void storeLog(JeStore je, DWLineStoreImpl dw) {
		FieldSet fieldSet = new FieldSet("fs", "^(\\S+) (\\S+) (\\S+) (.*)$");
		for (String field : Arrays.asList("time", "level", "host", "msg")) fieldSet.fields.add(new FieldSet.Field(field, !field.equals("msg")));
		je.put(String.class, FieldSet.class, fieldSet);
		je.put(String.class, LogFile.class, new LogFile("/a.log", 1, "fs", BASE + 120000));
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < 12; i++) {
			long time = BASE + i * 10000L;
			// Line i sits at BASE plus 10i seconds. It is an ERROR when i%3 is 0 (i = 0, 3, 6, 9)
			// and comes from web01 for even i and web02 for odd i; for example, i=3 gives an ERROR
			// from web02.
			lines.add(new Line(1, i + 1, time, new DateTime(time).toString("HH:mm:ss") + (i % 3 == 0 ? " ERROR " : " INFO ") + "web0" + (i % 2 + 1) + " message " + i));
		}
		dw.add(lines);
		for (int minute = 0; minute < 2; minute++) {
			je.put(BucketKey.class, com.milefen.log.index.Bucket.class, new com.milefen.log.index.Bucket(1, BASE + minute * 60000L, BASE + minute * 60000L + 50000, minute * 6 + 1, minute * 6 + 6, minute * 300));
		}
	}

	@Before
	public void store() {
		dw = je.lineStore();
		storeLog(je, dw);
	}

	/**
	 * There is one map per time slot, each keyed by query key.
	 */
	static List<Map<String, Bucket>> histogram(int slots) {
		List<Map<String, Bucket>> histogram = new ArrayList<Map<String, Bucket>>();
		for (int i = 0; i < slots; i++) histogram.add(new HashMap<String, Bucket>());
		return histogram;
	}

	private int search(String path, LogRequest request, List<Map<String, Bucket>> histogram, int limit) {
		List<HistoEvent> histos = new ArrayList<HistoEvent>();
		for (Query query : request.queries()) histos.add(new HistoEvent(request, query, histogram));
		// The handler is an empty anonymous implementation, so the tests see results only through
		// the histogram and the returned count.
		return new DWScanner(je.indexer, dw, path, new LogScanningHandler() {
		}, "").search(request, histos, limit, new AtomicInteger());
	}

	private static LogRequest request(String... queries) {
		List<Query> list = new ArrayList<Query>();
		for (String query : queries) list.add(new Query(query, list.size(), 0));
		// The time range covers all twelve lines and is split into 2 slots of one minute.
		return new LogRequest("sub", list, BASE, BASE + 120000, 2, 10);
	}

	@Test
	public void countsMatchingLinesIntoTheirSlots() {
		LogRequest request = request("ERROR", "web02 | host.count() level.countUnique()");
		List<Map<String, Bucket>> histogram = histogram(2);
		// The four ERROR lines and six web02 lines add up to the returned 10. ERROR at i=0 and 3
		// fall in slot 0 and i=6 and 9 in slot 1, while slot 0 scanned its six lines.
		assertEquals(4 + 6, search("/a.log", request, histogram, Integer.MAX_VALUE));

		Bucket errors = histogram.get(0).get(request.query(0).key());
		assertEquals(2, errors.hits());
		assertEquals(BASE, errors.getStart());
		assertEquals(6, errors.totalScanned());
		assertEquals(2, histogram.get(1).get(request.query(0).key()).hits());
		Map<String, Map<String, Double>> web02 = histogram.get(1).get(request.query(1).key()).getAggregateResults();
		// The web02 lines in slot 1 are i=7, 9 and 11, which gives host=3. Their levels are INFO,
		// ERROR and INFO, so countUnique gives 2.
		assertEquals("{host={web02=3.0}, level={level=2.0}}", web02.toString());
	}

	@Test
	public void searchingTheSameFileTwiceAddsIntoTheHistogram() {
		LogRequest request = request("ERROR | host.count() host.countUnique()");
		List<Map<String, Bucket>> histogram = histogram(2);
		search("/a.log", request, histogram, Integer.MAX_VALUE);
		search("/a.log", request, histogram, Integer.MAX_VALUE);
		Bucket errors = histogram.get(0).get(request.query(0).key());
		// Both hits and scanned lines double, from 2 to 4 and from 6 to 12.
		assertEquals(4, errors.hits());
		assertEquals(12, errors.totalScanned());
		// a count and a countUnique of one field merge apart
		assertEquals(Double.valueOf(2), errors.getAggregateResults().get("host").get("web01"));
		// Slot 0 errors are i=0 (web01) and i=3 (web02), so web01 counts 2 over the two runs and
		// the distinct host count stays 2.
		assertEquals("{host=2.0}", errors.getAggregateResults().get("host" + AutoCountingBucket.AUTO_TAG_CU).toString());
	}

	@Test
	public void aHitLimitSkipsOnlyItsOwnQuery() {
		LogRequest request = request("ERROR | hitLimit(1)", "INFO");
		List<Map<String, Bucket>> histogram = histogram(2);
		search("/a.log", request, histogram, Integer.MAX_VALUE);
		// hitLimit(1) stops only query 0 at one hit. INFO still gets all four of its slot 0 lines,
		// i=1, 2, 4 and 5.
		assertEquals(1, histogram.get(0).get(request.query(0).key()).hits());
		assertEquals(4, histogram.get(0).get(request.query(1).key()).hits());
	}

	@Test
	public void stopsOrCountsNothingWhenItMust() {
		List<Map<String, Bucket>> histogram = histogram(2);
		// A path with no log file record scans nothing and returns 0.
		assertEquals(0, search("/missing.log", request("ERROR"), histogram, Integer.MAX_VALUE));

		LogRequest cancelled = request("ERROR");
		cancelled.cancel();
		// A request cancelled beforehand returns 1 and puts nothing in the histogram.
		assertEquals(1, search("/a.log", cancelled, histogram, Integer.MAX_VALUE));
		assertTrue(histogram.get(0).isEmpty() && histogram.get(1).isEmpty());

		LogRequest limited = request("INFO");
		// A scan limit of 3 stops after three hits in slot 0, so slot 1 never gets a bucket.
		assertEquals(3, search("/a.log", limited, histogram, 3));
		assertEquals(3, histogram.get(0).get(limited.query(0).key()).hits());
		assertEquals(null, histogram.get(1).get(limited.query(0).key()));

		LogRequest hitLimited = request("INFO | hitLimit(2)");
		// The hit limit counts per slot: two hits land in each minute, 4 in all.
		assertEquals(4, search("/a.log", hitLimited, histogram, Integer.MAX_VALUE));
		assertEquals(2, histogram.get(0).get(hitLimited.query(0).key()).hits());
		assertEquals(2, histogram.get(1).get(hitLimited.query(0).key()).hits());
	}
}
