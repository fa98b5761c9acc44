/*
 * Walks the histogram slot by slot and, within each slot, the request's queries in order, looking
 * up each query's bucket by its key. A bucket without functions becomes one series of hit counts,
 * while a bucket with functions gives every result its own series. The function tags seen are
 * collected per query source.
 */
package com.milefen.log.space.agg;

import com.milefen.log.fields.FieldSet;
import com.milefen.log.search.Bucket;
import com.milefen.log.search.Query;
import com.milefen.log.space.LogRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a histogram into the client's items, one a slot: a series per query named by its text,
 * or per function result named TAG.VALUE.
 */
public class ClientHistoAssembler {

	/**
	 * Fills functionTags with the tags of each query source's functions.
	 */
	public List<ClientHistoItem> getClientHistoFromRawHisto(LogRequest request, List<Map<String, Bucket>> histo, Map<Integer, Set<String>> functionTags, List<FieldSet> fieldSets) {
		List<ClientHistoItem> items = new ArrayList<ClientHistoItem>();
		if (histo == null) return items;
		for (int slot = 0; slot < histo.size(); slot++) {
			// Item times repeat HistoEvent's slot starts: the range start plus the slot number
			// times the width.
			ClientHistoItem item = new ClientHistoItem(request.getStartTimeMs() + slot * request.getBucketWidth());
			items.add(item);
			for (Query query : request.queries()) {
				Bucket bucket = histo.get(slot).get(query.key());
				if (bucket == null) continue;
				if (bucket.functions().isEmpty()) {
					// Queries with the same text add into one series, since series are named by
					// text alone.
					item.incrementSpecial(query.fullPattern(), bucket.hits(), query.position(), 0);
					continue;
				}
				// functionTags gathers tags over all slots and over every query that shares a
				// source position.
				if (!functionTags.containsKey(query.getSourcePos())) functionTags.put(query.getSourcePos(), new HashSet<String>());
				for (Bucket.Function function : bucket.functions()) {
					functionTags.get(query.getSourcePos()).add(function.tag);
					for (Map.Entry<String, Double> result : function.results().entrySet()) {
						// Example: tag user with result bob=4 adds 4 to the series user.bob.
						item.incrementSpecial(function.tag + "." + result.getKey(), result.getValue(), query.position(), 0);
					}
				}
			}
		}
		return items;
	}
}
