/*
 * Immutable title data for a report; Example passes a null logo.
 */
package com.milefen.log.jreport;

/**
 * A report's name, the department it is made for and the path of its logo.
 */
public class JReport {

	public final String name;
	public final String department;
	public final String logo;

	public JReport(String name, String department, String logo) {
		this.name = name;
		this.department = department;
		this.logo = logo;
	}
}
