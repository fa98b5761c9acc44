/*
 * Tests HistogramHandler against a JE store filled by DWScannerTest.storeLog. Each test builds a
 * LogRequest over the two minutes from BASE and scans it with DWScanner into per-slot bucket maps.
 * It hands those maps to the handler as results from named providers, then checks what the handler
 * passes to its listener or returns to a client. The Scheduler subclass records scheduled work
 * instead of running it, so each test decides when delayed flushes and cancellations run.
 */
package com.milefen.log.alert.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milefen.log.JeStore;
import com.milefen.log.dw.DWLineStoreImpl;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.search.AutoCountingBucket;
import com.milefen.log.search.Bucket;
import com.milefen.log.search.DWScanner;
import com.milefen.log.search.DWScannerTest;
import com.milefen.log.search.HistoEvent;
import com.milefen.log.search.LogScanningHandler;
import com.milefen.log.search.Query;
import com.milefen.log.space.LogRequest;
import com.milefen.log.space.LogSpace;
import com.milefen.log.space.agg.ClientHistoItem;
import com.milefen.log.space.agg.HistoAssembler2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class HistogramHandlerTest {

	static final long BASE = DWScannerTest.BASE;

	/**
	 * Keeps what is scheduled, for the test to run.
	 */
	static class Scheduler extends ScheduledThreadPoolExecutor {
		/**
		 * Every requested delay, in milliseconds and in call order; unlike tasks, entries are
		 * never removed.
		 */
		final List<Long> delays = new ArrayList<Long>();
		final List<Runnable> tasks = new ArrayList<Runnable>();

		Scheduler() {
			super(1);
		}

		@Override
		public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
			// Nothing is queued on the real pool: the task is only recorded, and no future is
			// returned.
			delays.add(unit.toMillis(delay));
			tasks.add(task);
			return null;
		}

		void runAll() {
			// Iterating over a copy lets a task schedule another while running; anything added
			// during the run is then dropped by clear.
			for (Runnable task : new ArrayList<Runnable>(tasks)) task.run();
			tasks.clear();
		}
	}

	/**
	 * Keeps each list of client histogram items it is handed, in order, and ignores field
	 * summaries.
	 */
	static class Listener implements HistoListener {
		final List<List<ClientHistoItem>> notified = new ArrayList<List<ClientHistoItem>>();

		public void notify(String subscriberReady, List<FieldItem> loadLogSummary) {
		}

		public String notify(String subscriberReady, List<ClientHistoItem> histoItems, HistogramHandler histoHandler) {
			notified.add(histoItems);
			return "done";
		}
	}

	@Rule
	public JeStore je = new JeStore();
	private DWLineStoreImpl dw;
	private final Scheduler scheduler = new Scheduler();
	private final ConcurrentHashMap<String, LogRequest> requests = new ConcurrentHashMap<String, LogRequest>();
	/**
	 * The requests map is shared with the handler, so tests can see subscribers leave it.
	 */
	private final HistogramHandler handler = new HistogramHandler(scheduler, requests, new ArrayList<FieldSet>());
	private final Listener listener = new Listener();

	@Before
	public void store() {
		dw = je.lineStore();
		DWScannerTest.storeLog(je, dw);
		handler.setListener(listener);
	}

	/**
	 * Builds a request for subscriber "sub" covering BASE to BASE + 120000 ms, split into the
	 * given number of slots.
	 */
	private static LogRequest request(int slots, String... queries) {
		List<Query> list = new ArrayList<Query>();
		// list.size() before the add is the query's position, 0 for the first, and is used for
		// both numeric arguments.
		for (String query : queries) list.add(new Query(query, list.size(), list.size()));
		return new LogRequest("sub", list, BASE, BASE + 120000, slots, 10);
	}

	private List<Map<String, Bucket>> scan(LogRequest request) {
		// One map per slot from query key to Bucket; every HistoEvent writes into this same list.
		List<Map<String, Bucket>> histogram = new HistoAssembler2().newHistogram(request);
		List<HistoEvent> histos = new ArrayList<HistoEvent>();
		for (Query query : request.queries()) histos.add(new HistoEvent(request, query, histogram));
		new DWScanner(je.indexer, dw, "/a.log", new LogScanningHandler() {
		}, "").search(request, histos, Integer.MAX_VALUE, new java.util.concurrent.atomic.AtomicInteger());
		return histogram;
	}

	private List<ClientHistoItem> client(int slots, String... queries) {
		LogRequest request = request(slots, queries);
		// Cancelling first lets one test call this repeatedly with different queries under the
		// same subscriber name.
		handler.cancelSubscriber("sub");
		handler.addSubscriber("sub", request);
		handler.handle("p1", "sub", 1, scan(request));
		return handler.getHistogramForClient("sub", "TEST", null);
	}

	@Test
	public void mergesProvidersAndNotifiesOnce() {
		LogRequest request = request(2, "ERROR");
		handler.addSubscriber("sub", request);
		// Adding a subscriber schedules its cancellation, here after (10 * 60 + 60) * 1000 =
		// 660000 ms.
		assertEquals(Long.valueOf((10 * 60 + 60) * 1000L), scheduler.delays.get(0));
		// The cancellation task is taken out, so runAll below runs only the flush.
		Runnable cancel = scheduler.tasks.remove(0);

		// Each scan gives 2.0 ERROR per slot, so the 4.0 expected below is the sum of p1's and
		// p2's scans; p1's later empty histogram leaves the total unchanged.
		handler.handle("p1", "sub", 5, scan(request));
		handler.handle("p2", "sub", 7, scan(request));
		handler.handle("p1", "sub", 3, new HistoAssembler2().newHistogram(request));
		// A flush was scheduled 500 ms ahead, and running every recorded task gives exactly one
		// notification for all three results.
		assertEquals(Long.valueOf(500), scheduler.delays.get(1));
		scheduler.runAll();
		assertEquals(1, listener.notified.size());
		assertEquals("[10:00:00 [ERROR=4.0], 10:01:00 [ERROR=4.0]]", listener.notified.get(0).toString());
		assertEquals(10, handler.getHistoSizeFor("sub"));

		// Running the cancellation removes the request from the shared map and drops the
		// histogram, so a client then gets null.
		cancel.run();
		assertTrue(requests.isEmpty());
		assertEquals(0, handler.getHistoSizeFor("sub"));
		assertNull(handler.getHistogramForClient("sub", "TEST", null));

		handler.addSubscriber("sub", request);
		handler.handle("p1", "sub", 5, scan(request));
		// stop also empties the requests map and leaves no scanned total for a subscriber that had
		// results.
		handler.stop();
		assertTrue(requests.isEmpty());
		assertEquals(0, handler.loadTotalScanned("sub"));
	}

	@Test
	public void groupByKeepsTheTopSeriesPerTag() {
		// top(1) keeps only the largest group: the INFO series, with 4.0 per minute.
		List<ClientHistoItem> items = client(2, "message | host.count() groupBy(level) top(1)");
		assertEquals("[10:00:00 [host.INFO=4.0], 10:01:00 [host.INFO=4.0]]", items.toString());
		assertEquals(Arrays.asList("host.INFO"), items.get(0).meta.allSeriesNames);

		items = client(2, "message | level.count() groupBy(level)");
		// groupId numbers the groups: 0 for ERROR and 1 for INFO.
		assertEquals(0, items.get(0).series.get("level.ERROR").groupId);
		assertEquals(1, items.get(0).series.get("level.INFO").groupId);

		// one slot: sorted by value
		items = client(1, "web01 | level.count()");
		assertEquals(1, items.size());
		assertEquals(Arrays.asList("level.INFO", "level.ERROR"), items.get(0).meta.allSeriesNames);
	}

	@Test
	public void tablesPiesAndEscapedLabels() {
		List<ClientHistoItem> table = client(1, "message | level.count() chart(table) top(1)");
		// With one slot spanning the whole request, the table has one row per kept series, and
		// top(1) leaves only level.INFO.
		assertEquals("<table value=\"count\"><row label=\"level.INFO\" value=\"8.0\"/></table>", table.get(0).meta.xml);

		List<ClientHistoItem> series = client(2, "ERROR | chart(table)");
		// Without a group-by, the table has one row per slot, labelled by time, with one cell per
		// query series holding that slot's count.
		assertEquals("<table><row time=\"10:00:00\"><cell series=\"ERROR | chart(table)\" value=\"2.0\"/></row>"
				+ "<row time=\"10:01:00\"><cell series=\"ERROR | chart(table)\" value=\"2.0\"/></row></table>", series.get(0).meta.xml);

		List<ClientHistoItem> pie = client(2, "message | level.count() chart(pie)");
		assertEquals(2, pie.get(0).meta.pieChartData.size());
		assertEquals("level.ERROR", pie.get(0).meta.pieChartData.get(0).label);
		assertEquals(4.0, pie.get(0).meta.pieChartData.get(0).value, 0);

		List<ClientHistoItem> escaped = client(1, "a<b");
		// Series keys keep the raw query text, while labels are XML-escaped, so < becomes &lt;.
		assertEquals("a&lt;b", escaped.get(0).series.get("a<b").label);
	}

	@Test
	public void keepsTheSummaryAndListsItsFields() {
		// The field set under "fs" was stored by DWScannerTest.storeLog in the Before method.
		final FieldSet fieldSet = je.store.getPrimaryIndex(String.class, FieldSet.class).get("fs");
		// Resolves every field set id to that one field set.
		LogSpace space = new LogSpace() {
			public FieldSet getFieldSet(String id) {
				return fieldSet;
			}
		};
		handler.addSubscriber("sub", request(1, "* | type='fs'"));
		AutoCountingBucket first = new AutoCountingBucket("sub");
		first.increment(fieldSet, fieldSet.getFields("10:00:00 INFO web01 x"), "", "", 0, 0, 0, 1, "", null, true, 0, 0);
		handler.handleSummary(first);
		AutoCountingBucket second = new AutoCountingBucket("sub");
		for (String line : Arrays.asList("10:00:00 ERROR web01 x", "10:00:10 ERROR web02 y", "10:00:20 INFO web02 z")) {
			second.increment(fieldSet, fieldSet.getFields(line), "", "", 0, 0, 0, 1, line, null, true, 0, 0);
		}
		handler.handleSummary(second);
		// Three hits match the three lines of the second bucket, not all four lines of both
		// buckets.
		assertEquals(3, handler.getSummaryForSubscriber("sub").hits());

		List<FieldItem> fields = handler.loadLogSummary("sub", null, space);
		// Counts come from the second bucket's lines: three distinct times, ERROR twice and INFO
		// once, and two hosts, web01 and web02; the fourth field has no top values.
		assertEquals(4, fields.size());
		assertEquals(3, fields.get(0).uniqueCount);
		assertEquals("{ERROR=2.0, INFO=1.0}", fields.get(1).topValues.toString());
		assertEquals(2, fields.get(2).uniqueCount);
		assertNull(fields.get(3).topValues);

		// A null subscriber with the query "type='fs'" still lists all four fields, but with no
		// counted values.
		List<FieldItem> bare = handler.loadLogSummary(null, "type='fs'", space);
		assertEquals(4, bare.size());
		assertNull(bare.get(0).topValues);
		// A blank or unknown subscriber with no query gives an empty list.
		assertTrue(handler.loadLogSummary(" ", null, space).isEmpty());
		assertTrue(handler.loadLogSummary("other", null, space).isEmpty());
		// a one-character type is ignored: the counted fields are listed
		handler.addSubscriber("sub", request(1, "* | type='f'"));
		assertEquals(3, handler.loadLogSummary("sub", null, space).size());
	}

	@Test
	public void notifiesSummariesAndResultsThatArriveDuringAFlush() {
		final LogRequest request = request(2, "ERROR");
		final List<String> notified = new ArrayList<String>();
		handler.setListener(new HistoListener() {
			public void notify(String subscriberReady, List<FieldItem> loadLogSummary) {
				notified.add("summary " + loadLogSummary.size());
			}

			public String notify(String subscriberReady, List<ClientHistoItem> histoItems, HistogramHandler histoHandler) {
				notified.add("histogram");
				// The first histogram notification delivers another provider's result mid-flush;
				// the expected order shows it notified in a later flush, after the summary.
				if (notified.size() == 1) handler.handle("p2", "sub", 1, scan(request));
				return "done";
			}
		});
		handler.addSubscriber("sub", request);
		handler.handle("p1", "sub", 1, scan(request));
		handler.handleSummary(new AutoCountingBucket("sub"));
		while (scheduler.tasks.size() > 1) scheduler.tasks.remove(1).run();
		assertEquals(Arrays.asList("histogram", "summary 0", "histogram"), notified);
	}

	@Test
	public void findsTheOtherTimeFromReplayedHits() {
		LogRequest request = request(4, "ERROR", "INFO | replay(false)");
		handler.addSubscriber("sub", request);
		handler.handle("p1", "sub", 1, scan(request));
		// Four slots of 120000 / 4 = 30000 ms give four entries; the slot starting at BASE + 30000
		// has 1 hit.
		assertEquals(4, handler.loadBucketHitsOverTime("sub").size());
		assertEquals(Integer.valueOf(1), handler.loadBucketHitsOverTime("sub").get(new DateTime(BASE + 30000)));
		assertEquals(24, handler.loadTotalScanned("sub"));

		DateTime start = new DateTime(BASE);
		assertEquals(new DateTime(BASE + 60000), handler.calculateOtherTime("sub", start, 2, false));
		assertEquals(new DateTime(BASE + 30000), handler.calculateOtherTime("sub", new DateTime(BASE + 90000), 2, true));
		// Asking for more hits than exist stops at BASE + 90000, the start of the last slot.
		assertEquals(new DateTime(BASE + 90000), handler.calculateOtherTime("sub", start, 100, false));
		// With no histogram for "none", the other time falls back to 60 minutes after or before
		// the given time.
		assertEquals(start.plusMinutes(60), handler.calculateOtherTime("none", start, 2, false));
		assertEquals(start.minusMinutes(60), handler.calculateOtherTime("none", start, 2, true));
		LinkedHashMap<DateTime, Integer> hits = new LinkedHashMap<DateTime, Integer>();
		hits.put(start, 40);
		hits.put(start.plusMinutes(1), 70);
		hits.put(start.plusMinutes(2), 5);
		// The map overload works on the given time-to-hits map directly; going back from the
		// middle minute for 100 hits yields start, the earliest key.
		assertEquals(start, handler.calculateOtherTime(hits, start.plusMinutes(1), 100, true));
	}
}
