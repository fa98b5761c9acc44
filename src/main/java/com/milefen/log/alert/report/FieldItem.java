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
	public Map<String, Double> topValues;
	public int uniqueCount;

	public FieldItem(String name, String fieldSetId) {
		this.name = name;
		this.fieldSetId = fieldSetId;
	}

	/**
	 * An item for each field of the field set, with the values counted for it in the aggregate
	 * results when there are any.
	 */
	public static List<FieldItem> convert(Map<String, Map<String, Double>> aggregateResults, FieldSet fieldSet, String fieldSetId) {
		List<FieldItem> items = new ArrayList<FieldItem>();
		for (FieldSet.Field field : fieldSet.fields) {
			FieldItem item = new FieldItem(field.name, fieldSetId);
			if (aggregateResults != null) {
				item.topValues = aggregateResults.get(field.name);
				Map<String, Double> unique = aggregateResults.get(field.name + AutoCountingBucket.AUTO_TAG_CU);
				if (unique != null && unique.containsKey(field.name)) item.uniqueCount = unique.get(field.name).intValue();
			}
			items.add(item);
		}
		return items;
	}
}
