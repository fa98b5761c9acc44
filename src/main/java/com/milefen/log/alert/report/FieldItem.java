/*
 * Builds the per-field rows of a log summary from aggregate counts. convert takes its field names
 * from the field set when one is given, otherwise from the aggregate tags, and attaches each
 * field's top values and unique count.
 */
package com.milefen.log.alert.report;

import com.milefen.log.fields.FieldSet;
import com.milefen.log.search.AutoCountingBucket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A field of a log summary with its top values and how many different values it has.
 */
public class FieldItem {

	public final String name;
	public final String fieldSetId;
	/**
	 * Null when the aggregate results have no entry for the field.
	 */
	public Map<String, Double> topValues;
	/**
	 * Stays 0 when no unique count is found.
	 */
	public int uniqueCount;

	public FieldItem(String name, String fieldSetId) {
		this.name = name;
		this.fieldSetId = fieldSetId;
	}

	/**
	 * An item for each field of the field set, or without one for each field counted in the
	 * aggregate results, with the values counted for it in the aggregate results when there are any.
	 */
	public static List<FieldItem> convert(Map<String, Map<String, Double>> aggregateResults, FieldSet fieldSet, String fieldSetId) {
		List<String> names = new ArrayList<String>();
		// A field set takes precedence over the tags; with both the field set and the results
		// null, the list comes back empty.
		if (fieldSet != null) {
			for (FieldSet.Field field : fieldSet.fields) names.add(field.name);
		} else if (aggregateResults != null) {
			for (String tag : aggregateResults.keySet()) {
				// Tags ending in AUTO_TAG_CU hold unique counts rather than a field's values, so
				// they get no item of their own.
				if (!tag.endsWith(AutoCountingBucket.AUTO_TAG_CU)) names.add(tag);
			}
		}
		List<FieldItem> items = new ArrayList<FieldItem>();
		for (String name : names) {
			FieldItem item = new FieldItem(name, fieldSetId);
			if (aggregateResults != null) {
				item.topValues = aggregateResults.get(name);
				// The unique count for field f is stored under tag f + AUTO_TAG_CU, keyed by f
				// itself; a missing tag or key leaves uniqueCount at 0.
				Map<String, Double> unique = aggregateResults.get(name + AutoCountingBucket.AUTO_TAG_CU);
				if (unique != null && unique.containsKey(name)) item.uniqueCount = unique.get(name).intValue();
			}
			items.add(item);
		}
		return items;
	}
}
