/*
 * Wraps a java.util.regex match so that other classes of this package can reach it through the
 * package-private field.
 */
package com.milefen.common.regex;

/**
 * The match of a query's pattern in a line.
 */
public class MatchResult {

	final java.util.regex.MatchResult match;

	public MatchResult(java.util.regex.MatchResult match) {
		this.match = match;
	}
}
