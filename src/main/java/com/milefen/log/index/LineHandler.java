/*
 * Callback that consumes hits a batch at a time, with a way to end the stream early.
 */
package com.milefen.log.index;

import java.util.List;

/**
 * Receives hits in batches; returns false to stop.
 */
public interface LineHandler {
	boolean process(List<Line> lines);
}
