/*
 * Holds one row of a hit summary for a host or one of its files; callers fill in the counts after
 * construction.
 */
package com.milefen.log.alert.report;

/**
 * Hits of one host, or one file of a host, and their share of all hits.
 */
public class HostLogSummary {

	public final String host;
	public final String file;
	public int hitCount;
	public int hitPercent;

	public HostLogSummary(String host, String file) {
		this.host = host;
		this.file = file;
	}
}
