/*
 * Checks Count and CountUnique fed line by line through the Bucket.Function increment, with a
 * two-field set reading level and host from six fixed lines. An empty second constructor argument
 * counts by host value, and "level" groups by level. The tests also check the limits set on each
 * function: top limit, aggregate size and unique count.
 */
package com.milefen.log.search.functions;

import static org.junit.Assert.assertEquals;

import com.milefen.log.fields.FieldSet;

import org.junit.Test;

public class FunctionsTest {

	private static final FieldSet FIELDS = new FieldSet("fs", "^(\\S+) (\\S+)$");
	static {
		FIELDS.fields.add(new FieldSet.Field("level", true));
		FIELDS.fields.add(new FieldSet.Field("host", true));
	}

	private static void feed(com.milefen.log.search.Bucket.Function function, String... lines) {
		for (String line : lines) function.increment(FIELDS, FIELDS.getFields(line));
	}

	private static final String[] LINES = { "ERROR a", "ERROR b", "ERROR a", "INFO c", "WARN a", "INFO a" };

	@Test
	public void countCountsValuesPerGroupWithinItsBounds() {
		Count byHost = new Count("host", "", "host");
		feed(byHost, LINES);
		assertEquals(3, byHost.results().size());
		// Host a appears on 4 of the six lines, and b and c make up the three keys.
		assertEquals(Double.valueOf(4), byHost.results().get("a"));

		Count byLevel = new Count("host", "level", "host");
		feed(byLevel, LINES);
		// Grouped by level, the count is of lines: ERROR has 3 and INFO has 2.
		assertEquals(Double.valueOf(3), byLevel.results().get("ERROR"));
		assertEquals(Double.valueOf(2), byLevel.results().get("INFO"));

		byLevel.setTopLimit(1);
		// A top limit of 1 keeps only the largest group.
		assertEquals("{ERROR=3.0}", byLevel.results().toString());

		Count bounded = new Count("host", "", "host");
		bounded.setMaxAggSize(2);
		feed(bounded, LINES);
		// With maxAggSize 2, the first two keys seen, a and b, are kept and c is never added. a
		// still counts all 4 of its lines.
		assertEquals("{a=4.0, b=1.0}", bounded.results().toString());
	}

	@Test
	public void countUniqueCountsDifferentValuesWithinItsBounds() {
		CountUnique hosts = new CountUnique("host", "", "host");
		feed(hosts, LINES);
		// Three distinct hosts are a, b and c.
		assertEquals("{host=3.0}", hosts.results().toString());

		CountUnique perLevel = new CountUnique("host", "level", "host");
		feed(perLevel, LINES);
		// ERROR has hosts a and b, INFO has c and a, and WARN has only a.
		assertEquals(Double.valueOf(2), perLevel.results().get("ERROR"));
		assertEquals(Double.valueOf(2), perLevel.results().get("INFO"));
		assertEquals(Double.valueOf(1), perLevel.results().get("WARN"));

		CountUnique bounded = new CountUnique("host", "level", "host");
		bounded.setMaxAggSize(1);
		bounded.setMaxUnique(1);
		feed(bounded, LINES);
		// maxAggSize 1 keeps only the first group, ERROR. maxUnique 1 caps its count at 1 even
		// though ERROR has two hosts.
		assertEquals("{ERROR=1.0}", bounded.results().toString());
	}
}
