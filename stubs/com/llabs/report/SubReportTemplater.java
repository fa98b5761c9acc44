package com.llabs.report;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Stand-in for outside report code that cannot be had: the chart of one search's CSV data
 * ("time,series,value" rows), compiled by JasperReports from the template beside this class.
 */
public class SubReportTemplater {

	final int id;
	final String searchName;
	final String searchString;
	final String dataFile;
	final int groupCount;
	JasperReport report;

	public SubReportTemplater(int id, String searchName, String searchString, String dataFile, int groupCount) {
		this.id = id;
		this.searchName = searchName;
		this.searchString = searchString;
		this.dataFile = dataFile;
		this.groupCount = groupCount;
	}

	/**
	 * Fills in the template's names and the chart's height, a line more for each group, and
	 * compiles it.
	 */
	public void compileJasper() throws JRException, IOException {
		InputStream in = SubReportTemplater.class.getResourceAsStream("subReport.jrxml");
		String template;
		try {
			template = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
		int height = 160 + 20 * groupCount;
		String jrxml = template.replace("${ID}", String.valueOf(id))
				.replace("${QUERY}", escape(searchString))
				.replace("${HEIGHT}", String.valueOf(height))
				.replace("${BAND}", String.valueOf(height + 20));
		report = JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml.getBytes("UTF-8")));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
