/*
 * Tallies lines per key in a HashMap, the key being the group-by field's value, or the apply
 * field's value when there is no group-by field. merge folds another Count's tallies in through
 * the same capped add. results sorts by count, largest first, and cuts to topLimit when it is
 * positive. convert can shrink the kept tallies to that cut.
 */
package com.milefen.log.search.functions;

import com.milefen.log.fields.FieldSet;
import com.milefen.log.search.Bucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts the lines per value of the apply field, or per value of the group-by field when one is
 * given. At most maxAggSize values are kept; results give the topLimit largest.
 */
public class Count extends Bucket.Function {
	private static final long serialVersionUID = 1L;

	private Map<String, Double> counts = new HashMap<String, Double>();
	private int topLimit = -1;

	public Count(String tag, String groupBy, String apply) {
		super(tag, groupBy, apply);
	}

	public void setTopLimit(int topLimit) {
		this.topLimit = topLimit;
	}

	@Override
	public void increment(FieldSet fieldSet, String[] fields) {
		// Lines without the key field are skipped rather than counted under null.
		String key = value(fieldSet, fields, groupBy.length() > 0 ? groupBy : apply);
		if (key != null) add(key, 1);
	}

	private void add(String key, double amount) {
		Double count = counts.get(key);
		// Example: with maxAggSize 2 and keys a and b already held, a new key c is dropped while a
		// and b still grow.
		if (count == null && counts.size() >= maxAggSize) return;
		counts.put(key, count == null ? amount : count + amount);
	}

	@Override
	public void merge(Bucket.Function other) {
		// The other function must be a Count, or the cast fails; Bucket.merge pairs functions by
		// tag, and Query.functions keeps Count and CountUnique tags apart.
		for (Map.Entry<String, Double> entry : ((Count) other).counts.entrySet()) {
			add(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Map<String, Double> results() {
		List<Map.Entry<String, Double>> entries = new ArrayList<Map.Entry<String, Double>>(counts.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, Double>>() {
			public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
				// Sorted by count in descending order; equal counts keep the HashMap's order,
				// which is not fixed.
				return o2.getValue().compareTo(o1.getValue());
			}
		});
		Map<String, Double> results = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Double> entry : entries) {
			// A topLimit of 0 or -1 keeps every key.
			if (topLimit > 0 && results.size() >= topLimit) break;
			results.put(entry.getKey(), entry.getValue());
		}
		return results;
	}

	@Override
	public void convert(boolean applyTopLimit) {
		// Keys that are cut off here are gone for good, so later merges start from the top entries
		// only.
		if (applyTopLimit) counts = new HashMap<String, Double>(results());
	}
}
