/*
 * Holds one query's result for one time slot: a hit count, a count of lines scanned and a list of
 * functions that aggregate the field values of hits. Buckets are filled as lines match and are
 * later merged slot by slot, with functions paired by tag. fromUTC shifts the slot bounds into the
 * default time zone, and the whole bucket is Serializable along with its functions.
 */
package com.milefen.log.search;

import com.milefen.common.regex.MatchResult;
import com.milefen.log.fields.FieldSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;

/**
 * One time slot of a query's histogram: its hits, the lines scanned and the results of the
 * query's functions.
 */
public class Bucket implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String HIT_SPLIT = "!";

	public String subscriber;
	public String id;
	/**
	 * merge pairs functions by tag, so each tag should occur once; the default list is replaced by
	 * the one handed to the four-argument constructor.
	 */
	public List<Function> functions = new ArrayList<Function>();
	/**
	 * end is start plus the slot width, both in ms.
	 */
	long start;
	long end;
	int hits;
	int totalScanned;
	/**
	 * Raised only by incrementAggCount; merge neither adds it nor copies it.
	 */
	int aggCount;

	public Bucket() {
	}

	public Bucket(String subscriber, long start, long end, List<Function> functions) {
		this.subscriber = subscriber;
		this.start = start;
		this.end = end;
		this.functions = functions;
	}

	/**
	 * Counts a matching line and hands its field values to every function.
	 */
	public void increment(FieldSet fieldSet, String[] fields, String applicationName, String instanceName, long bucketTimeMs,
			long fromFileStartTime, long fromFileEndTime, int lineNumber, String originalLine, MatchResult matchResult, boolean isSummaryRequired, long bucketStartTime, long bucketEndTime) {
		// Every matching line counts as a hit, even one without field values; functions only see
		// lines that have them.
		hits++;
		if (fields == null) return;
		for (Function function : functions) {
			function.increment(fieldSet, fields);
		}
	}

	/**
	 * Adds the other bucket's hits and function results to this one, or with add false takes them
	 * in place of this one's.
	 */
	public void merge(Bucket in, boolean add) {
		if (in == this) return;
		// Replacing takes the other's function objects themselves, so both buckets then hold the
		// same objects.
		if (!add) {
			hits = in.hits;
			totalScanned = in.totalScanned;
			functions.clear();
			functions.addAll(in.functions);
			return;
		}
		hits += in.hits;
		totalScanned += in.totalScanned;
		for (Function function : in.functions) {
			// Functions are matched by tag; a tag new to this bucket adds the other's function
			// object itself rather than a copy.
			Function mine = function(function.tag);
			if (mine == null) functions.add(function);
			else mine.merge(function);
		}
	}

	private Function function(String tag) {
		for (Function function : functions) {
			if (function.tag.equals(tag)) return function;
		}
		return null;
	}

	/**
	 * Rewrites start and end from UTC to local time in the JVM's default zone; calling it again
	 * shifts them again.
	 */
	public void fromUTC() {
		start = DateTimeZone.getDefault().convertUTCToLocal(start);
		end = DateTimeZone.getDefault().convertUTCToLocal(end);
	}

	public long getStart() {
		return start;
	}

	public int hits() {
		return hits;
	}

	public int totalScanned() {
		return totalScanned;
	}

	public String subscriber() {
		return subscriber;
	}

	public List<Function> functions() {
		return functions;
	}

	/**
	 * Each function's results under its tag.
	 */
	public Map<String, Map<String, Double>> getAggregateResults() {
		// The LinkedHashMap keeps the results in the order of the function list.
		Map<String, Map<String, Double>> results = new LinkedHashMap<String, Map<String, Double>>();
		for (Function function : functions) {
			results.put(function.tag, function.results());
		}
		return results;
	}

	/**
	 * Cuts each function's running values down to the results it gives, and to its top limit
	 * when asked.
	 */
	public void convertFuncResults(boolean applyTopLimit) {
		for (Function function : functions) {
			function.convert(applyTopLimit);
		}
	}

	public void incrementAggCount() {
		aggCount++;
	}

	@Override
	public String toString() {
		return String.format("Bucket:%d hits:%d functions:%s", start, hits, functions);
	}

	/**
	 * Works over the values of the apply field, per value of the group-by field where one is given.
	 */
	public abstract static class Function implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * The name the function's results go under, and the key merge uses to pair functions.
		 */
		public final String tag;
		/**
		 * Empty, not null, when there is no grouping, as Query.functions passes it; Count and
		 * CountUnique test its length.
		 */
		protected final String groupBy;
		protected final String apply;
		/**
		 * Cap on the distinct keys a function keeps; past it, new keys are dropped while existing
		 * ones still grow.
		 */
		protected int maxAggSize = Integer.MAX_VALUE;

		protected Function(String tag, String groupBy, String apply) {
			this.tag = tag;
			this.groupBy = groupBy;
			this.apply = apply;
		}

		public void setMaxAggSize(int maxAggSize) {
			this.maxAggSize = maxAggSize;
		}

		/**
		 * The value of the named field, or null when the field set has no such field.
		 */
		protected static String value(FieldSet fieldSet, String[] fields, String name) {
			// Fields are matched by position, so the i-th field of the set names fields[i]. The
			// loop stops at the shorter of the two, so a line with fewer values than the set has
			// fields gives null for the missing names; with duplicate names the first wins.
			for (int i = 0; i < fieldSet.fields.size() && i < fields.length; i++) {
				if (fieldSet.fields.get(i).name.equals(name)) return fields[i];
			}
			return null;
		}

		public abstract void increment(FieldSet fieldSet, String[] fields);

		public abstract void merge(Function other);

		public abstract Map<String, Double> results();

		/**
		 * By default the running values are kept as they are.
		 */
		public void convert(boolean applyTopLimit) {
		}

		@Override
		public String toString() {
			return tag + results();
		}
	}
}
