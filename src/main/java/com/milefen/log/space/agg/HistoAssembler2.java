/*
 * Builds an empty histogram, a list of slot maps keyed by query key, and folds other histograms
 * into it. The list version walks the slots both lists share and hands each pair of buckets to the
 * bucket version. The bucket version merges them with Bucket.merge and logs the result at debug
 * level.
 */
package com.milefen.log.space.agg;

import com.milefen.log.search.Bucket;
import com.milefen.log.space.LogRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Makes a request's empty histogram and merges providers' histograms into it.
 */
public class HistoAssembler2 {

	private static final Logger LOGGER = Logger.getLogger(HistoAssembler2.class);

	/**
	 * One empty slot for each of the request's buckets; none without a request.
	 */
	public List<Map<String, Bucket>> newHistogram(LogRequest request) {
		List<Map<String, Bucket>> histogram = new ArrayList<Map<String, Bucket>>();
		// A null request gives an empty list, so handle then merges nothing into it.
		int slots = request == null ? 0 : request.getBucketCount();
		for (int i = 0; i < slots; i++) {
			histogram.add(new HashMap<String, Bucket>());
		}
		return histogram;
	}

	/**
	 * Adds each of in's buckets to the bucket of its query in the same slot of agg.
	 */
	public void handle(List<Map<String, Bucket>> agg, List<Map<String, Bucket>> in, LogRequest request) {
		// The whole list is locked, so two providers merging into the same histogram take turns.
		synchronized (agg) {
			// Only slots that both lists have are merged; extra slots in either list are ignored.
			for (int slot = 0; slot < agg.size() && slot < in.size(); slot++) {
				if (in.get(slot) == null) continue;
				for (Map.Entry<String, Bucket> entry : in.get(slot).entrySet()) {
					Bucket existing = agg.get(slot).get(entry.getKey());
					// A bucket seen for the first time is stored itself, so agg then shares it
					// with in.
					if (existing == null) agg.get(slot).put(entry.getKey(), entry.getValue());
					else handle(existing, entry.getValue(), slot, true);
				}
			}
		}
	}

	/**
	 * Adds in to agg, or with add false puts in's results in place of agg's.
	 */
	public void handle(Bucket agg, Bucket in, int slot, boolean add) {
		agg.merge(in, add);
		// The message is built only when debug is on, since toString walks every function's
		// results.
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Merged slot:" + slot + " " + agg);
	}
}
