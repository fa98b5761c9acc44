/*
 * Acts as a HistoListener for one named search of a report. The histogram notify stores the client
 * slots it receives in a volatile field, and writeChartData later turns them into a CSV file; the
 * summary notify is ignored. hasResults tells whether slots have arrived, and writeChartData walks
 * the stored list, so it has to run after they have.
 */
package com.milefen.log.jreport;

import com.milefen.log.alert.report.FieldItem;
import com.milefen.log.alert.report.HistoListener;
import com.milefen.log.alert.report.HistogramHandler;
import com.milefen.log.space.agg.ClientHistoItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.FileOutputStream;
import java.io.Writer;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One search of a report: keeps the client histogram that a HistogramHandler gives it and writes
 * it as CSV data for the report's chart.
 */
public class TaskRunner implements HistoListener {

	/**
	 * Month, day and time, with no year or zone.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormat.forPattern("MM-dd HH:mm");
	public final String searchName;
	public final String searchString;
	/**
	 * volatile, so a list set on a handler thread is seen by the thread that writes the chart.
	 */
	public volatile List<ClientHistoItem> generatedHisto;

	public TaskRunner(String searchName, String searchString) {
		this.searchName = searchName;
		this.searchString = searchString;
	}

	public String notify(String subscriberReady, List<ClientHistoItem> histoItems, HistogramHandler histoHandler) {
		// Keeps the list itself rather than a copy, and hands subscriberReady back as the
		// listener's answer.
		generatedHisto = histoItems;
		return subscriberReady;
	}

	public void notify(String subscriberReady, List<FieldItem> loadLogSummary) {
	}

	public TaskRunner getSearchEventHandler() {
		// Returns itself, so the runner acts as its own event handler.
		return this;
	}

	public boolean hasResults() {
		return generatedHisto != null && !generatedHisto.isEmpty();
	}

	/**
	 * Writes a row "time,series,value" for each series of each slot; returns the file's path.
	 */
	public String writeChartData(String dir) throws IOException {
		// The file is named after the search, with each run of non-word characters turned into one
		// underscore; an existing file of that name is overwritten.
		File file = new File(dir, searchName.replaceAll("\\W+", "_") + ".csv");
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write("time,series,value\n");
			for (ClientHistoItem item : generatedHisto) {
				for (ClientHistoItem.SeriesValue value : item.series.values()) {
					// Each slot gives one row per series, in the order of the series map's values.
					writer.write(quote(TIME.print(item.time)) + "," + quote(value.label) + "," + value.value + "\n");
				}
			}
		} finally {
			// Closed even when a write fails.
			writer.close();
		}
		return file.getAbsolutePath();
	}

	private static String quote(String text) {
		// CSV quoting: the text is wrapped in quotes and inner quotes are doubled, so He said "hi"
		// becomes "He said ""hi""".
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	@Override
	public String toString() {
		return "TaskRunner:" + searchName;
	}
}
