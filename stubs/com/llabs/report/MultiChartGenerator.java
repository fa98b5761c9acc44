package com.llabs.report;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRCsvDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Stand-in for outside report code that cannot be had: makes the dashboard PDF with
 * JasperReports, its sub reports listed after the title.
 */
public class MultiChartGenerator {

	/**
	 * Compiles the template (a class path resource), fills it from the data file with the sub
	 * reports, each over its own data, and writes the PDF; returns its path.
	 */
	public static String generateReport(String title, String subtitle, String template, String outputFile, String dataFile,
			SubReportTemplater[] subReports, String logo, String timeRange) throws Exception {
		InputStream in = MultiChartGenerator.class.getClassLoader().getResourceAsStream(template);
		JasperReport report;
		try {
			report = JasperCompileManager.compileReport(in);
		} finally {
			in.close();
		}
		List<Map<String, ?>> subs = new ArrayList<Map<String, ?>>();
		for (SubReportTemplater sub : subReports) {
			if (sub == null) continue;
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("name", sub.searchName);
			row.put("report", sub.report);
			row.put("data", csv(sub.dataFile));
			subs.add(row);
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Title", title);
		parameters.put("Subtitle", subtitle);
		parameters.put("TimeRange", timeRange);
		parameters.put("Logo", logo);
		parameters.put("SubReports", new JRMapCollectionDataSource(subs));
		JasperPrint print = JasperFillManager.fillReport(report, parameters, csv(dataFile));
		JasperExportManager.exportReportToPdfFile(print, outputFile);
		return outputFile;
	}

	private static JRCsvDataSource csv(String file) throws Exception {
		JRCsvDataSource data = new JRCsvDataSource(new File(file), "UTF-8");
		data.setUseFirstRowAsHeader(true);
		return data;
	}
}
