/*
 * Keeps a set of distinct values per group in a HashMap and reports the size of each set. Without
 * a group-by field, every line goes into one group named after the apply field, so results hold a
 * single entry. merge replays the other's values through the same capped add, so a value held by
 * both counts once.
 */
package com.milefen.log.search.functions;

import com.milefen.log.fields.FieldSet;
import com.milefen.log.search.Bucket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts the different values of the apply field, per value of the group-by field when one is
 * given and under the apply field's name when not. At most maxAggSize groups and maxUnique values
 * a group are kept.
 */
public class CountUnique extends Bucket.Function {
	private static final long serialVersionUID = 1L;

	private Map<String, Set<String>> values = new HashMap<String, Set<String>>();
	private int maxUnique = Integer.MAX_VALUE;

	public CountUnique(String tag, String groupBy, String apply) {
		super(tag, groupBy, apply);
	}

	public void setMaxUnique(int maxUnique) {
		this.maxUnique = maxUnique;
	}

	@Override
	public void increment(FieldSet fieldSet, String[] fields) {
		String group = groupBy.length() > 0 ? value(fieldSet, fields, groupBy) : apply;
		String value = value(fieldSet, fields, apply);
		// A line missing either field adds nothing.
		if (group != null && value != null) add(group, value);
	}

	private void add(String group, String value) {
		Set<String> groupValues = values.get(group);
		if (groupValues == null) {
			// New groups past maxAggSize are dropped; known groups still take values.
			if (values.size() >= maxAggSize) return;
			groupValues = new HashSet<String>();
			values.put(group, groupValues);
		}
		// Example: with maxUnique 2, the set {a, b} ignores c, so a group reports at most 2.
		if (groupValues.size() < maxUnique) groupValues.add(value);
	}

	@Override
	public void merge(Bucket.Function other) {
		for (Map.Entry<String, Set<String>> entry : ((CountUnique) other).values.entrySet()) {
			for (String value : entry.getValue()) {
				// Example: {x, y} merged with {y, z} reports 3, not 4.
				add(entry.getKey(), value);
			}
		}
	}

	@Override
	public Map<String, Double> results() {
		// Entries follow the HashMap's order, not the counts.
		Map<String, Double> results = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Set<String>> entry : values.entrySet()) {
			results.put(entry.getKey(), (double) entry.getValue().size());
		}
		return results;
	}
}
