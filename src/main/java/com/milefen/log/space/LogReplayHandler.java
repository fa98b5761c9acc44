/*
 * Receives replayed lines in batches; the result is how many lines the handler holds queued after
 * taking them.
 */
package com.milefen.log.space;

import com.milefen.log.search.ReplayEvent;

import java.util.List;

/**
 * Receives replayed lines; returns how many it holds queued.
 */
public interface LogReplayHandler {
	int handle(List<ReplayEvent> events);
}
