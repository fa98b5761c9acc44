/*
 * Buffers replay events passed to handle() in a blocking queue, and when run() is invoked drains
 * them into lists handed to the LogReplayHandler in batches of 101, then flushes whatever is left.
 * The running flag and the monitor on this keep drains from overlapping, and isRunnable lets a
 * scheduler skip listeners that are busy, empty, cancelled or expired. Received and sent counters
 * are shared by both paths: handle stops accepting once sent exceeds the configured limit. cancel
 * clears the queue and makes handle and run discard further events.
 */
package com.milefen.log.space.agg;

import com.milefen.log.LogProperties;
import com.milefen.log.search.ReplayEvent;
import com.milefen.log.space.LogReplayHandler;
import com.milefen.log.space.LogRequest;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.joda.time.DateTimeUtils;

public class ReplayAggregatorEventListener implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(ReplayAggregatorEventListener.class);

    private LinkedBlockingQueue<ReplayEvent> outgoing = new LinkedBlockingQueue<ReplayEvent>();
	private final LogRequest request;
	private final LogReplayHandler replayHandler;
	/**
	 * Set only while a drain is in progress; checked without the lock so callers return at once
	 * instead of waiting on the monitor.
	 */
	AtomicBoolean running = new AtomicBoolean(false);

	private long startTime;
	private volatile boolean cancelled;
	private final String handlerId;
	int dropped;
	AtomicInteger received = new AtomicInteger();
	AtomicInteger sent = new AtomicInteger();
	int limit = LogProperties.getMaxReplayEventsStoreOnServer();
	public String listenerId;
	
	public ReplayAggregatorEventListener(LogRequest req, LogReplayHandler replayHandler, String handlerId) {
		this.request = req;
		this.replayHandler = replayHandler;
		this.handlerId = handlerId;
		this.startTime = DateTimeUtils.currentTimeMillis();		
		listenerId = req.subscriber() + "_id";
	}
	
	/**
	 * Returns 1 when cancelled, 0 once the sent limit is passed, otherwise the queue size after
	 * the call, so callers can watch the backlog.
	 */
	public int handle(ReplayEvent event) {
        if (cancelled) return 1;
		// Events past the limit are neither counted as received nor queued.
		if (sent.get() > limit) return 0;
		received.incrementAndGet();
		
		// queue is over the drop threshold, so the event is discarded
		if (outgoing.size() > LogProperties.getAggReplayDropThreshold()) {
			if (dropped < 10) LOGGER.warn("DROPPING, total:" + dropped++);
			return outgoing.size();
		}
		outgoing.add(event);
		return outgoing.size();
	}
	public void run() {
		
		if (running.get()) {
			if (request.isVerbose()) {
				LOGGER.info("RUNNING running:" + request.subscriber());
			}
			return;
		}
		// Cheap empty check before locking; repeated inside the lock because another thread may
		// have drained the queue in between.
		if (outgoing.size() == 0) return;
		synchronized (this) {
			if (outgoing.size() == 0) {
				return;
			}
			running.set(true);
			try {
				ArrayList<ReplayEvent> sending = new ArrayList<ReplayEvent>();
				if (request.isVerbose()) {
					String msg = String.format(" 1111 >>>> Sending Replays to Handler:%s size:%d recv:%d totalSent:%d", handlerId, sending.size(), received.get(), sent.get()); 
					LOGGER.info(msg); if (LogProperties.isTestDebugMode()) LogProperties.logTest(this.getClass(), msg);
				}
				int queuedCount = 0;
				// Adds 0 to 999 at random, so with a throttle value of 5000 and a random 300 the
				// loop stops once the handler reports 5300 or more queued.
				int queueLimit = LogProperties.getReplayThrottleOff() + (int) (Math.random() * 1000);
				ReplayEvent item;
				// queuedCount only changes when a batch is handed over, so the loop ends either on
				// an empty queue or when the handler's last reported backlog reaches queueLimit,
				// leaving the rest for a later run.
				while (outgoing.size() > 0 && queuedCount < queueLimit ) {
					item = outgoing.poll();
					// After cancel, polled events are thrown away so the queue still empties.
					if (cancelled) continue;
					if (item != null) sending.add(item);
					
					// null when cancel cleared the queue after the size check
					if (item != null) item.toUTC();
					
					// Sends once 101 events have gathered, then starts a fresh list.
					if (sending.size() > 100) {
						if (request.isVerbose()) {
							String msg = String.format(" BATCH >>>> Sending Replays to Handler:%s size:%d recv:%d totalSent:%d", handlerId, sending.size(), received.get(), sent.get());
							LOGGER.info(msg); if (LogProperties.isTestDebugMode()) LogProperties.logTest(this.getClass(), msg);
						}
						queuedCount = replayHandler.handle(sending);						
						sent.addAndGet(sending.size());
						sending = new ArrayList<ReplayEvent>();
					}
				}
				if (queuedCount > queueLimit) {
					LOGGER.debug("Throttle Off Events:" + queuedCount);
				}
				// Flushes the final partial batch, whose handler result is not used for
				// throttling.
				if (sending.size() > 0) {
					if (request.isVerbose()) {
						String msg = String.format(" FLUSH >>>> Sending Replays to Handler:%s size:%d recv:%d totalSent:%d", handlerId, sending.size(), received.get(), sent.get());
						LOGGER.info(msg); if (LogProperties.isTestDebugMode()) LogProperties.logTest(this.getClass(), msg);
					}
					replayHandler.handle(sending);
					sent.addAndGet(sending.size());
					sending = new ArrayList<ReplayEvent>();
				}
				
				if (request.isVerbose()) {
					String msg = String.format(" 2222 <<<< Sending Replays to Handler:%s size:%d sent:%d recv:%d totalSent:%d", handlerId, sending.size(), sending.size(), received.get(), sent.get());
					LOGGER.info(msg); if (LogProperties.isTestDebugMode()) LogProperties.logTest(this.getClass(), msg);
				}
			} catch (Throwable t) {
                LOGGER.warn("Update to handler failed:" + t, t);
			} finally {
				// Clears the flag even when the handler throws, otherwise isRunnable would never
				// allow another drain.
				running.set(false);
			}
		}
	}
	public Integer age(long now) {
		// Whole seconds since construction; 2500 ms elapsed gives 2.
		return new Long((now - startTime)/1000).intValue();
	}
	public void cancel() {
		LOGGER.info("LOGGER Cancelled:" + request.subscriber() + " Listener:" + listenerId);
		outgoing.clear();
		cancelled = true;
	}
	public boolean isExpired() {
		return request.isExpired();
	}
	public boolean isRunnable() {
		boolean canRun = !running.get();
		boolean itemsQueued = outgoing.size() > 0;
		
		// True only when events are waiting, no drain is running and the request is neither
		// cancelled nor expired.
		return itemsQueued  &&  canRun && !request.isCancelled() && !request.isExpired();
	}
	public int size() {
		return outgoing.size();
	}
	
}
