/*
 * Runs the library end to end on one log file inside a Berkeley DB JE store. main opens a
 * transactional environment and store, works out the file's date format, gives each line a time
 * and stores the lines through DWLineStoreImpl. index then writes the LogFile, FieldSet and
 * per-minute Bucket entities that Indexer and DWScanner read. The scan fills a histogram with one
 * slot per minute, and aggregate hands it to a HistogramHandler built on the same scheduler. The
 * scheduler, store and environment are shut down in that order whatever happens.
 */
package com.milefen.example;

import com.milefen.common.file.BreakRule;
import com.milefen.common.file.FileUtil;
import com.milefen.log.alert.report.FieldItem;
import com.milefen.log.alert.report.HistoListener;
import com.milefen.log.LogProperties;
import com.milefen.log.alert.report.HistogramHandler;
import com.milefen.log.alert.report.JasperDashboardGenerator;
import com.milefen.log.dw.BucketedDataLinesProxy;
import com.milefen.log.dw.DWLineStoreImpl;
import com.milefen.log.dw.Line;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.index.Bucket;
import com.milefen.log.index.BucketKey;
import com.milefen.log.index.Indexer;
import com.milefen.log.index.LogFile;
import com.milefen.log.jreport.JReport;
import com.milefen.log.jreport.TaskRunner;
import com.milefen.log.search.DWScanner;
import com.milefen.log.search.HistoEvent;
import com.milefen.log.search.LogScanningHandler;
import com.milefen.log.search.Query;
import com.milefen.log.space.LogRequest;
import com.milefen.log.space.agg.ClientHistoItem;
import com.milefen.log.space.agg.HistoAssembler2;
import com.milefen.log.util.DateTimeExtractor;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.model.AnnotationModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Plays the library's caller: stores the lines of a log file in a JE store, reads them back,
 * indexes the file a bucket a minute, searches it and aggregates the histogram. Arguments: the log
 * file, then optionally the query ("ERROR" without) and the store's folder (a new temporary one
 * without); with --report anywhere it also makes the PDF report of the search.
 */
public class Example {

	/**
	 * Fields of lines such as "2026-03-04 10:15:30,123 INFO  [main] web01 Server starting".
	 */
	static final String EXPRESSION = "^(\\S+ \\S+) (\\S+)\\s+\\[(\\S+)\\] (\\S+) (.*)$";

	public static void main(String[] args) throws Exception {
		// Log4j writes to the console at WARN, so apart from warnings only the example's own
		// output shows.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		List<String> arguments = new ArrayList<String>(Arrays.asList(args));
		// remove drops the flag and returns whether it was there, so the positional arguments keep
		// their places wherever --report was given.
		boolean report = arguments.remove("--report");
		// The log file argument is required; with no arguments, get(0) throws.
		File log = new File(arguments.get(0));
		String queryText = arguments.size() > 1 ? arguments.get(1) : "ERROR";
		File dir = arguments.size() > 2 ? new File(arguments.get(2)) : Files.createTempDirectory("log-store").toFile();
		dir.mkdirs();
		// the line store cleans up on it; a running cleanup ends before the store closes
		ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
		// Delayed tasks still waiting at shutdown are dropped, so awaitTermination in the finally
		// block only waits for a task that is already running.
		scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

		// The environment and the store are both transactional, so Indexer's TransactionRunner
		// workers run in real transactions; allowCreate lets an empty folder start a new store.
		EnvironmentConfig envConfig = new EnvironmentConfig();
		envConfig.setAllowCreate(true);
		envConfig.setTransactional(true);
		Environment env = new Environment(dir, envConfig);
		StoreConfig storeConfig = new StoreConfig();
		storeConfig.setAllowCreate(true);
		storeConfig.setTransactional(true);
		// the proxy must be known before the store opens
		AnnotationModel model = new AnnotationModel();
		model.registerClass(BucketedDataLinesProxy.class);
		storeConfig.setModel(model);
		EntityStore store = new EntityStore(env, "log", storeConfig);
		try {
			Indexer indexer = new Indexer(store, env);
			DWLineStoreImpl dw = new DWLineStoreImpl(store, env, storeConfig, scheduler, indexer);

			String breakRule = BreakRule.Rule.SingleLine.name();
			DateTimeExtractor extractor = new DateTimeExtractor();
			// getFormat is given 10 lines and the break rule to work from; the format it returns
			// is set on the extractor before any line is parsed.
			String format = extractor.getFormat(log, 10, breakRule);
			extractor.setExtractorFormat(format);
			List<Line> lines = new ArrayList<Line>();
			// Times start at the file's last-modified time. A line in which the extractor finds no
			// time takes the time of the line before it, and leading lines keep the file's time.
			long time = log.lastModified();
			for (String text : FileUtil.readLines(log.getAbsolutePath(), Integer.MAX_VALUE, breakRule)) {
				Date found = extractor.getTimeUsingFormatter(text, time);
				if (found != null) time = found.getTime();
				// Lines go under log id 1 and are numbered from 1 in file order; index and its
				// LogFile use the same id.
				lines.add(new Line(1, lines.size() + 1, time, text));
			}
			dw.add(lines);

			System.out.println("Format: " + format);
			int number = 1;
			for (String text : dw.readLines(1, 1, lines.size())) {
				// number counts from 1, so lines.get(number++ - 1) takes the matching entry and
				// moves number on for the next row.
				System.out.println(number + " " + new Date(lines.get(number++ - 1).time) + " | " + text);
			}

			// index returns the first line's minute, which becomes the start of the request.
			long start = index(store, log.getAbsolutePath(), lines);
			// end is the minute after the last line's minute, so the last line falls inside the
			// range: lines from 10:15:10 to 10:17:30 give 10:15 to 10:18.
			long end = minute(lines.get(lines.size() - 1).time) + 60000;
			List<Query> queries = Arrays.asList(new Query(queryText, 0, 0));
			// One slot per minute: (end - start) / 60000 gives 3 for the range above.
			LogRequest request = new LogRequest("example", queries, start, end, (int) ((end - start) / 60000), 10);
			// The histogram is built before the scan, and the scan fills this same list, which is
			// read after search returns.
			List<Map<String, com.milefen.log.search.Bucket>> histogram = new HistoAssembler2().newHistogram(request);
			HistoEvent histo = new HistoEvent(request, queries.get(0), histogram);
			// The search uses the same absolute path that the LogFile was stored under, so the
			// Indexer finds its buckets.
			DWScanner scanner = new DWScanner(indexer, dw, log.getAbsolutePath(), new LogScanningHandler() {
			}, "");
			int hits = scanner.search(request, Arrays.asList(histo), Integer.MAX_VALUE, new AtomicInteger());
			System.out.println("Query: " + queryText + " hits: " + hits);
			for (Map<String, com.milefen.log.search.Bucket> slot : histogram) {
				// Slots that have no bucket under the query's key are skipped.
				com.milefen.log.search.Bucket bucket = slot.get(queries.get(0).key());
				if (bucket != null) System.out.println(new DateTime(bucket.getStart()).toString("HH:mm") + " hits: " + bucket.hits() + " " + bucket.getAggregateResults());
			}
			aggregate(scheduler, request, histogram, report);
		} finally {
			// Shutdown comes first so that no scheduled task touches the store after it closes;
			// the store is closed before its environment, as JE expects.
			scheduler.shutdown();
			scheduler.awaitTermination(60, TimeUnit.SECONDS);
			store.close();
			env.close();
		}
	}

	/**
	 * Hands the histogram to a HistogramHandler whose listener prints each slot's series, and with
	 * report makes the PDF report of the search.
	 */
	static void aggregate(ScheduledExecutorService scheduler, final LogRequest request, List<Map<String, com.milefen.log.search.Bucket>> histogram, final boolean report) throws InterruptedException {
		// The listener counts this down, so the method waits for the handler's callback, but for
		// 60 seconds at most.
		final CountDownLatch notified = new CountDownLatch(1);
		// Starts with no subscriber requests and no field sets; the subscriber is added below,
		// before handle is called.
		HistogramHandler handler = new HistogramHandler(scheduler, new ConcurrentHashMap<String, LogRequest>(), new ArrayList<FieldSet>());
		handler.setListener(new HistoListener() {
			public void notify(String subscriberReady, List<FieldItem> loadLogSummary) {
			}

			public String notify(String subscriberReady, List<ClientHistoItem> histoItems, HistogramHandler histoHandler) {
				for (ClientHistoItem item : histoItems) System.out.println("Slot " + item);
				if (report) {
					// The TaskRunner is fed the same slots first, so it already holds the
					// histogram when the generator is notified.
					TaskRunner task = new TaskRunner("Search", request.query(0).fullPattern());
					task.notify(subscriberReady, histoItems, histoHandler);
					JasperDashboardGenerator generator = new JasperDashboardGenerator(request, "example", "Hits per minute", false, null, null, null, null, null,
							null, Arrays.asList(task), new JReport("Example report", "example", null));
					// Reports go under LogProperties.getReportDir(), which is the "reports" folder
					// of the working directory unless report.dir is set.
					System.out.println("Report: " + generator.notify(subscriberReady, histoItems, histoHandler) + " under " + new File(LogProperties.getReportDir()).getAbsolutePath());
				}
				// Counted down only after the report, if any, is made, so the wait in aggregate
				// also covers making the report.
				notified.countDown();
				return subscriberReady;
			}
		});
		// The subscriber has to be registered before handle, which is given the same subscriber
		// name.
		handler.addSubscriber(request.subscriber(), request);
		handler.handle("example", request.subscriber(), 1, histogram);
		// await returns after 60 seconds even if the listener was never called, and its result is
		// not checked.
		notified.await(60, TimeUnit.SECONDS);
	}

	/**
	 * Puts the file's LogFile, FieldSet and a Bucket for each minute that has lines; returns the
	 * first minute.
	 */
	static long index(EntityStore store, String path, List<Line> lines) {
		// The FieldSet id "example" is also stored as the LogFile's fieldSetId, which ties the
		// file to its fields.
		FieldSet fieldSet = new FieldSet("example", EXPRESSION);
		// The names follow EXPRESSION's groups in order; only level and host are summary fields.
		for (String field : Arrays.asList("time", "level", "thread", "host", "msg")) {
			fieldSet.fields.add(new FieldSet.Field(field, field.equals("level") || field.equals("host")));
		}
		store.getPrimaryIndex(String.class, FieldSet.class).put(fieldSet);
		// The LogFile gets id 1, the same log id as the lines and buckets, and ends at the last
		// line's time.
		store.getPrimaryIndex(String.class, LogFile.class).put(new LogFile(path, 1, fieldSet.id, lines.get(lines.size() - 1).time));
		// position is the character offset of the current line, counting one break character after
		// each line.
		long position = 0;
		Bucket bucket = null;
		for (Line line : lines) {
			long minute = minute(line.time);
			if (bucket == null || bucket.time() != minute) {
				if (bucket != null) store.getPrimaryIndex(BucketKey.class, Bucket.class).put(bucket);
				bucket = new Bucket(1, minute, line.time, line.number(), line.number(), position);
			}
			// Each line moves the open bucket's last time and last line forward.
			bucket.lastTime = line.time;
			bucket.lastLine = line.number();
			position += line.content.length() + 1;
		}
		// The last open bucket is never stored inside the loop, so it is put here; this step and
		// get(0) below need at least one line.
		store.getPrimaryIndex(BucketKey.class, Bucket.class).put(bucket);
		return minute(lines.get(0).time);
	}

	/**
	 * Floors to the minute in the default time zone: 10:15:30.123 gives 10:15:00.000.
	 */
	static long minute(long time) {
		return new DateTime(time).minuteOfHour().roundFloorCopy().getMillis();
	}
}
