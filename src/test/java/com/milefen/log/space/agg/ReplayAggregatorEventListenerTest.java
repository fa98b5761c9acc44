/*
 * Tests ReplayAggregatorEventListener, which queues ReplayEvents from handle and sends them to a
 * LogReplayHandler in batches when run. The test handler records each batch size and every event
 * it gets. A drop threshold and an event limit come from system properties, which @After clears so
 * that they do not reach other tests.
 */
package com.milefen.log.space.agg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milefen.log.search.Query;
import com.milefen.log.search.ReplayEvent;
import com.milefen.log.space.LogReplayHandler;
import com.milefen.log.space.LogRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;

public class ReplayAggregatorEventListenerTest {

	private final List<Integer> batches = new ArrayList<Integer>();
	private final List<ReplayEvent> handled = new ArrayList<ReplayEvent>();
	private final LogReplayHandler handler = new LogReplayHandler() {
		public int handle(List<ReplayEvent> events) {
			batches.add(events.size());
			handled.addAll(events);
			return 0;
		}
	};
	/**
	 * The request holds one query over 0 to 60000 ms in a single slot.
	 */
	private final LogRequest request = new LogRequest("sub", Arrays.asList(new Query("ERROR", 0, 0)), 0, 60000, 1, 10);

	@After
	public void clearSettings() {
		System.clearProperty("replay.drop.threshold");
		System.clearProperty("replay.max.events");
	}

	private static ReplayEvent event(int line) {
		// An event's time is its line number in seconds, given in milliseconds.
		return new ReplayEvent("/a.log", line, 1000L * line, "line " + line);
	}

	@Test
	public void sendsQueuedEventsInBatchesTurnedToUtc() {
		DateTimeZone zone = DateTimeZone.getDefault();
		DateTimeZone.setDefault(DateTimeZone.forOffsetHours(2));
		try {
			ReplayAggregatorEventListener listener = new ReplayAggregatorEventListener(request, handler, "h1");
			assertTrue(!listener.isRunnable());
			// handle returns the queue size after adding, and the listener becomes runnable once
			// something is queued.
			for (int i = 0; i < 250; i++) assertEquals(i + 1, listener.handle(event(i)));
			assertTrue(listener.isRunnable());
			listener.run();
			// 250 queued events go out in batches of 101, 101 and 48.
			assertEquals(Arrays.asList(101, 101, 48), batches);
			assertEquals(249 * 1000L - 2 * 3600 * 1000L, handled.get(249).time);
			assertEquals(0, listener.size());
			assertTrue(!listener.isRunnable());
		} finally {
			DateTimeZone.setDefault(zone);
		}
	}

	@Test
	public void dropsPastTheThresholdAndStopsPastTheLimit() {
		System.setProperty("replay.drop.threshold", "2");
		System.setProperty("replay.max.events", "4");
		ReplayAggregatorEventListener listener = new ReplayAggregatorEventListener(request, handler, "h1");
		for (int i = 0; i < 5; i++) listener.handle(event(i));
		// With a threshold of 2, five events leave 3 queued, while received still counts all 5.
		assertEquals(3, listener.size());
		assertEquals(5, listener.received.get());
		listener.run();
		for (int i = 0; i < 3; i++) listener.handle(event(i));
		listener.run();
		// Three events are sent from each of the two runs.
		assertEquals(6, handled.size());
		// Once more events than replay.max.events have been received, handle returns 0 and queues
		// nothing.
		assertEquals(0, listener.handle(event(9)));
		assertEquals(0, listener.size());
	}

	@Test
	public void cancelDrainsAndStops() {
		ReplayAggregatorEventListener listener = new ReplayAggregatorEventListener(request, handler, "h1");
		listener.handle(event(1));
		listener.cancel();
		// cancel empties the queue.
		assertEquals(0, listener.size());
		// Later events are still queued, but run sends none of them.
		assertEquals(1, listener.handle(event(2)));
		listener.run();
		assertTrue(handled.isEmpty());
		// Given a time 2500 ms ahead, age reads 2, so it counts whole seconds.
		assertEquals(Integer.valueOf(2), listener.age(System.currentTimeMillis() + 2500));
	}
}
