/*
 * Parses one search string into a compiled pattern for the part before the first '|' and settings
 * for the part after it. Each setting is found by its own regex anywhere in that tail, and terms
 * that don't match are ignored. functions builds fresh Count and CountUnique objects for each
 * bucket. hit counts hits per slot start in a concurrent map that isHitLimitExceeded reads, so
 * several scanners may share one query. key joins position and text to name the query's buckets in
 * the histogram.
 */
package com.milefen.log.search;

import com.milefen.common.regex.SimpleQueryConvertor;
import com.milefen.log.search.functions.Count;
import com.milefen.log.search.functions.CountUnique;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One search: a simple query before the first "|", found anywhere in a line, then its terms:
 * FIELD.count(), FIELD.countUnique(), groupBy(FIELD), chart(...), top(N[,FIELD]) or bottom(...),
 * type='ID', hitLimit(N) and replay(false).
 */
public class Query {

	private static final Pattern COUNT = Pattern.compile("(\\w+)\\.count\\(\\)");
	private static final Pattern COUNT_UNIQUE = Pattern.compile("(\\w+)\\.countUnique\\(\\)");
	private static final Pattern GROUP_BY = Pattern.compile("groupBy\\((\\w+)\\)");
	/**
	 * Matches bottom as well, so both set topLimit; the direction is not stored here.
	 */
	private static final Pattern TOP = Pattern.compile("(?:top|bottom)\\((\\d+)");
	private static final Pattern TYPE = Pattern.compile("type='([^']*)'");
	private static final Pattern HIT_LIMIT = Pattern.compile("hitLimit\\((\\d+)\\)");

	private final String fullPattern;
	private final int position;
	private final int sourcePos;
	final Pattern pattern;
	private final List<String> counts = new ArrayList<String>();
	private final List<String> uniqueCounts = new ArrayList<String>();
	private String groupBy;
	private String fieldSetId;
	/**
	 * -1 means no limit, and both limits keep it when their term is absent.
	 */
	private int topLimit = -1;
	private int hitLimit = -1;
	private boolean replay = true;
	/**
	 * Hit counts keyed by slot start time in ms, shared by every scanner of the query.
	 */
	private final ConcurrentHashMap<Long, AtomicInteger> slotHits = new ConcurrentHashMap<Long, AtomicInteger>();

	public Query(String fullPattern, int position, int sourcePos) {
		this.fullPattern = fullPattern;
		this.position = position;
		this.sourcePos = sourcePos;
		int bar = fullPattern.indexOf('|');
		// Example: "error | user.count() groupBy(host) top(5)" gives the pattern from "error",
		// counts [user], groupBy host and topLimit 5.
		String simple = bar == -1 ? fullPattern : fullPattern.substring(0, bar);
		pattern = Pattern.compile(new SimpleQueryConvertor().convertSimpleToRegExp(simple.trim()));
		if (bar == -1) return;
		String terms = fullPattern.substring(bar + 1);
		Matcher matcher = COUNT.matcher(terms);
		while (matcher.find()) counts.add(matcher.group(1));
		matcher = COUNT_UNIQUE.matcher(terms);
		while (matcher.find()) uniqueCounts.add(matcher.group(1));
		matcher = GROUP_BY.matcher(terms);
		// Only the first groupBy, top, type and hitLimit term counts; count and countUnique terms
		// may repeat.
		if (matcher.find()) groupBy = matcher.group(1);
		matcher = TOP.matcher(terms);
		if (matcher.find()) topLimit = Integer.parseInt(matcher.group(1));
		matcher = TYPE.matcher(terms);
		if (matcher.find()) fieldSetId = matcher.group(1);
		matcher = HIT_LIMIT.matcher(terms);
		if (matcher.find()) hitLimit = Integer.parseInt(matcher.group(1));
		// Replay stays on unless the exact text replay(false) appears in the terms; with no '|',
		// the early return above keeps it on.
		replay = !terms.contains("replay(false)");
	}

	/**
	 * New functions for one bucket, each tagged with its field. A countUnique of a field that is
	 * also counted is tagged as AutoCountingBucket tags it, so that merge tells the two apart.
	 */
	List<Bucket.Function> functions() {
		// An empty group string means no grouping to Count and CountUnique.
		String group = groupBy == null ? "" : groupBy;
		List<Bucket.Function> functions = new ArrayList<Bucket.Function>();
		for (String field : counts) functions.add(new Count(field, group, field));
		for (String field : uniqueCounts) functions.add(new CountUnique(counts.contains(field) ? field + AutoCountingBucket.AUTO_TAG_CU : field, group, field));
		return functions;
	}

	/**
	 * Counts a hit in the slot starting at bucketTime.
	 */
	void hit(long bucketTime) {
		// putIfAbsent keeps the first counter when two threads race, so both increments land on
		// the same counter.
		slotHits.putIfAbsent(bucketTime, new AtomicInteger());
		slotHits.get(bucketTime).incrementAndGet();
	}

	public boolean isHitLimitExceeded(long bucketTime) {
		AtomicInteger hits = slotHits.get(bucketTime);
		// Example: hitLimit 3 with three hits in the slot gives true. -1 never limits, and a slot
		// with no hits is never over, even with hitLimit 0.
		return hitLimit >= 0 && hits != null && hits.get() >= hitLimit;
	}

	public String fullPattern() {
		return fullPattern;
	}

	public int topLimit() {
		return topLimit;
	}

	public int getSourcePos() {
		return sourcePos;
	}

	public boolean isGroupBy() {
		return groupBy != null;
	}

	public String groupByField() {
		return groupBy;
	}

	public int position() {
		return position;
	}

	public String key() {
		// The position keeps two queries with the same text apart in a slot map.
		return position + ":" + fullPattern;
	}

	public boolean isReplay() {
		return replay;
	}

	public String getFieldSetId() {
		return fieldSetId;
	}

	@Override
	public String toString() {
		return key();
	}
}
