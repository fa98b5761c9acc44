/*
 * Holds one slot's series values by name, in insertion order, plus meta data for the client.
 * Series are built up through incrementSpecial and can be evicted by name. The other methods read
 * one item or a whole list of items and write the result into meta, as pie totals or as XML tables
 * built by hand with every attribute escaped and empty ones left out. meta.allSeriesNames must be
 * set before applyPieChartData or adaptTimeSeriesToXML, since both walk it.
 */
package com.milefen.log.space.agg;

import com.milefen.common.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One time slot of the client's histogram: a value for each series.
 */
public class ClientHistoItem {

	/**
	 * Written by the apply and adapt methods; only this item's meta changes, even when a whole
	 * list is read.
	 */
	public Meta meta = new Meta();
	public Map<String, SeriesValue> series = new LinkedHashMap<String, SeriesValue>();
	/**
	 * Slot start in ms.
	 */
	public final long time;

	public ClientHistoItem(long time) {
		this.time = time;
	}

	/**
	 * Removes the named series; returns those that were here.
	 */
	public List<String> evict(List<String> names) {
		List<String> evicted = new ArrayList<String>();
		for (String name : names) {
			// Names that are not present are skipped, so the result lists only real removals.
			if (series.remove(name) != null) evicted.add(name);
		}
		return evicted;
	}

	/**
	 * Adds to the series, made on first use, and sets its query position and group.
	 */
	public void incrementSpecial(String name, double value, int queryPos, int groupId) {
		SeriesValue seriesValue = series.get(name);
		if (seriesValue == null) {
			seriesValue = new SeriesValue(name);
			series.put(name, seriesValue);
		}
		// Each call overwrites position and group, so the last caller's values stick while the
		// values themselves add up.
		seriesValue.queryPos = queryPos;
		seriesValue.groupId = groupId;
		seriesValue.increment(value);
	}

	public List<SeriesValue> getSeriesNames(int qPos) {
		List<SeriesValue> results = new ArrayList<SeriesValue>();
		for (SeriesValue seriesValue : series.values()) {
			if (seriesValue.queryPos == qPos) results.add(seriesValue);
		}
		return results;
	}

	public void escapeForPresentation() {
		for (SeriesValue seriesValue : series.values()) {
			seriesValue.label = StringEscapeUtils.escapeXml(seriesValue.label);
		}
	}

	/**
	 * Each series' total over all the items, in the order of the series names.
	 */
	public void applyPieChartData(List<ClientHistoItem> items) {
		meta.pieChartData = new ArrayList<PieValue>();
		for (String name : meta.allSeriesNames) {
			double total = 0;
			for (ClientHistoItem item : items) {
				// Items missing a series add nothing, so a series found in no item totals 0.
				if (item.series.containsKey(name)) total += item.series.get(name).value;
			}
			meta.pieChartData.add(new PieValue(name, total));
		}
	}

	/**
	 * A table of one slot: a row for each series that is not evicted, largest first for top (or
	 * smallest first for bottom), up to topLimit rows.
	 */
	public void adaptToXML(String title, boolean isGroupedBy, String groupByFieldname, String valueName, String topFieldName, int topLimit,
			List<String> topSeriesList, List<List<String>> evictionList, List<String> seriesList, ScheduledExecutorService scheduler, boolean isTop, boolean isTable) {
		Set<String> evicted = new HashSet<String>();
		// The eviction lists of all queries are merged, so a name evicted by any of them drops
		// out.
		for (List<String> evictedForQuery : evictionList) evicted.addAll(evictedForQuery);
		List<SeriesValue> rows = new ArrayList<SeriesValue>();
		for (String name : seriesList) {
			// Before sorting, rows keep seriesList's order and skip names this item lacks.
			if (!evicted.contains(name) && series.containsKey(name)) rows.add(series.get(name));
		}
		// Example: values 3, 7 and 5 sort to 7, 5, 3 for top and to 3, 5, 7 for bottom.
		final int order = isTop ? -1 : 1;
		Collections.sort(rows, new Comparator<SeriesValue>() {
			public int compare(SeriesValue o1, SeriesValue o2) {
				return order * Double.compare(o1.value, o2.value);
			}
		});
		StringBuilder xml = new StringBuilder("<table");
		attribute(xml, "title", title);
		attribute(xml, "groupBy", isGroupedBy ? groupByFieldname : "");
		attribute(xml, "field", topFieldName);
		// An empty value name falls back to count.
		attribute(xml, "value", valueName.length() > 0 ? valueName : "count");
		xml.append(">");
		// Example: topLimit 2 with 7, 5, 3 writes the rows for 7 and 5; a topLimit of 0 or less
		// writes none.
		for (int i = 0; i < rows.size() && i < topLimit; i++) {
			xml.append("<row");
			attribute(xml, "label", rows.get(i).label);
			attribute(xml, "value", String.valueOf(rows.get(i).value));
			xml.append("/>");
		}
		meta.xml = xml.append("</table>").toString();
	}

	/**
	 * A table with a row for each slot and a cell for each series.
	 */
	public void adaptTimeSeriesToXML(List<ClientHistoItem> items) {
		StringBuilder xml = new StringBuilder("<table>");
		for (ClientHistoItem item : items) {
			xml.append("<row");
			// The whole list goes into this item's meta, one row per item in list order.
			attribute(xml, "time", DateUtil.shortTimeFormat.print(item.time));
			xml.append(">");
			for (String name : meta.allSeriesNames) {
				SeriesValue seriesValue = item.series.get(name);
				xml.append("<cell");
				attribute(xml, "series", name);
				// A series missing from an item shows 0, so every row has a cell for every name.
				attribute(xml, "value", String.valueOf(seriesValue == null ? 0 : seriesValue.value));
				xml.append("/>");
			}
			xml.append("</row>");
		}
		meta.xml = xml.append("</table>").toString();
	}

	private static void attribute(StringBuilder xml, String name, String value) {
		// Null or empty values leave the attribute out, so an ungrouped table has no groupBy
		// attribute.
		if (value != null && value.length() > 0) xml.append(' ').append(name).append("=\"").append(StringEscapeUtils.escapeXml(value)).append('"');
	}

	/**
	 * How many groups the series fall into.
	 */
	public int getGroupCount() {
		Set<Integer> groups = new HashSet<Integer>();
		for (SeriesValue seriesValue : series.values()) {
			// Counts distinct groupIds; an item with no series gives 0.
			groups.add(seriesValue.groupId);
		}
		return groups.size();
	}

	@Override
	public String toString() {
		return DateUtil.shortTimeFormat.print(time) + " " + series.values();
	}

	public static class SeriesValue {
		public String label;
		public double value;
		public int queryPos;
		public int groupId;

		public SeriesValue(String label) {
			this.label = label;
		}

		public void increment(double amount) {
			value += amount;
		}

		@Override
		public String toString() {
			return label + "=" + value;
		}
	}

	/**
	 * One series' total over all items, as applyPieChartData computes it.
	 */
	public static class PieValue {
		public final String label;
		public final double value;

		public PieValue(String label, double value) {
			this.label = label;
			this.value = value;
		}
	}
}
