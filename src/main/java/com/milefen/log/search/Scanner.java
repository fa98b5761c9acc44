/*
 * Lets callers run any file scanner the same way; sent is shared across scanners, so limit caps
 * the total they send.
 */
package com.milefen.log.search;

import com.milefen.log.space.LogRequest;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scans one file for a request's queries; returns the hits.
 */
public interface Scanner {
	int search(LogRequest request, List<HistoEvent> histos, int limit, AtomicInteger sent);
}
