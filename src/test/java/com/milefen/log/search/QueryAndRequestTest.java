/*
 * Parses query text into a pattern and functions, and checks LogRequest's slotting through
 * HistoEvent, its group-by lookup, cancelling and expiry. Expiry is driven by Joda's settable
 * clock, and @After puts back the system clock so that a fixed time does not leak into other
 * tests.
 */
package com.milefen.log.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milefen.log.space.LogRequest;

import java.util.Arrays;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

public class QueryAndRequestTest {

	@After
	public void resetClock() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	@Test
	public void queryReadsEveryWord() {
		// The text before the pipe is the pattern, and the words after it set the functions,
		// grouping, top limit, field set, hit limit and replay flag.
		Query query = new Query("disk*full | host.count() user.countUnique() groupBy(level) chart(table) top(7,host) type='fs1' hitLimit(9) replay(false)", 2, 1);
		assertTrue(query.pattern.matcher("the disk is full now").find());
		// The star lets anything lie between "disk" and "full", but only in that order.
		assertTrue(!query.pattern.matcher("full disk").find());
		assertEquals("[host{}, user{}]", query.functions().toString());
		assertEquals("level", query.functions().get(0).groupBy);
		assertTrue(query.isGroupBy());
		assertEquals(7, query.topLimit());
		assertEquals("fs1", query.getFieldSetId());
		assertTrue(!query.isReplay());
		assertEquals(2, query.position());
		assertEquals(1, query.getSourcePos());
		// With hitLimit(9), eight hits at time 1000 stay under the limit and the ninth passes it.
		// Hits are counted per time, so time 2000 is still free.
		for (int i = 0; i < 8; i++) query.hit(1000L);
		assertTrue(!query.isHitLimitExceeded(1000L));
		query.hit(1000L);
		assertTrue(query.isHitLimitExceeded(1000L));
		assertTrue(!query.isHitLimitExceeded(2000L));

		Query plain = new Query("ERROR", 0, 0);
		assertTrue(plain.functions().isEmpty());
		assertTrue(!plain.isGroupBy());
		// With no top or bottom word the limit is -1, and bottom(5) sets the same limit as top
		// would.
		assertEquals(-1, plain.topLimit());
		assertNull(plain.getFieldSetId());
		assertTrue(plain.isReplay());
		assertEquals(5, new Query("x | bottom(5)", 0, 0).topLimit());
	}

	@Test
	public void requestCutsItsRangeIntoSlotsAndExpires() {
		DateTimeUtils.setCurrentMillisFixed(0);
		// The range 1000 to 4000 in 3 slots makes slots 1000 ms wide.
		LogRequest request = new LogRequest("sub", Arrays.asList(new Query("a", 0, 0), new Query("b | groupBy(host)", 1, 1)), 1000, 4000, 3, 2);
		HistoEvent histo = new HistoEvent(request, request.query(0), DWScannerTest.histogram(3));
		assertEquals(1000, histo.getBucketTime(1999));
		assertEquals(2000, histo.getBucketTime(2000));
		// The end time 4000 goes into the last slot, which starts at 3000, rather than opening a
		// fourth.
		assertEquals(3000, histo.getBucketTime(4000));
		assertEquals("host", request.getGroupByFieldname());
		assertNull(new LogRequest("sub", Arrays.asList(new Query("a", 0, 0)), 0, 1, 1, 1).getGroupByFieldname());

		assertTrue(!request.isCancelled());
		request.cancel();
		assertTrue(request.isCancelled());
		// Made at clock 0, the request is not yet expired at 120000 ms but is at 120001.
		DateTimeUtils.setCurrentMillisFixed(120000);
		assertTrue(!request.isExpired());
		DateTimeUtils.setCurrentMillisFixed(120001);
		assertTrue(request.isExpired());
	}
}
