/*
 * Tests JasperDashboardGenerator over TaskRunners that received histograms as HistogramHandler
 * listeners. Its notify writes a PDF and CSV data under the report.dir directory and emails the
 * PDF through an AdminSpace that only records messages. Each test points report.dir at a new
 * temporary directory and clears the property afterwards.
 */
package com.milefen.log.alert.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milefen.admin.AdminSpace;
import com.milefen.common.DateUtil;
import com.milefen.log.fields.FieldSet;
import com.milefen.log.jreport.JReport;
import com.milefen.log.jreport.TaskRunner;
import com.milefen.log.search.Bucket;
import com.milefen.log.search.Query;
import com.milefen.log.space.LogRequest;
import com.milefen.log.space.agg.HistoAssembler2;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JasperDashboardGeneratorTest {

	static final long BASE = HistogramHandlerTest.BASE;

	private File reports;
	private final List<String> emails = new ArrayList<String>();
	/**
	 * Records each email as one string, so the tests can check sender, recipients, subject, body
	 * and attachment paths.
	 */
	private final AdminSpace admin = new AdminSpace() {
		public void sendEmail(String from, List<String> to, String subject, String message, String[] attachments) {
			emails.add(from + " " + to + " " + subject + " " + message + " " + Arrays.asList(attachments));
		}
	};
	private final LogRequest request = new LogRequest("sub", Arrays.asList(new Query("ERROR", 0, 0)), BASE, BASE + 120000, 2, 10);

	@Before
	public void reportDir() throws Exception {
		reports = Files.createTempDirectory("reports").toFile();
		// The generator places its output here, as the path checks below show.
		System.setProperty("report.dir", reports.getPath());
	}

	@After
	public void clearReportDir() {
		System.clearProperty("report.dir");
	}

	/**
	 * A task that got its histogram from a HistogramHandler: two and three hits in the two slots.
	 */
	private TaskRunner task(String name) {
		TaskRunner task = new TaskRunner(name, "ERROR | chart(line)");
		HistogramHandlerTest.Scheduler scheduler = new HistogramHandlerTest.Scheduler();
		// Each task gets its own handler and recording scheduler, and the task is the listener, so
		// the flush hands it the histogram.
		HistogramHandler handler = new HistogramHandler(scheduler, new ConcurrentHashMap<String, LogRequest>(), new ArrayList<FieldSet>());
		handler.setListener(task);
		handler.addSubscriber("sub", request);
		List<Map<String, Bucket>> histogram = new HistoAssembler2().newHistogram(request);
		for (int slot = 0; slot < 2; slot++) {
			// Slot 0 spans BASE to BASE + 60000 and gets 2 increments; slot 1 covers the next
			// minute and gets 3. Each bucket is stored under the first query's key, as a scan
			// would store it.
			Bucket bucket = new Bucket("sub", BASE + slot * 60000, BASE + slot * 60000 + 60000, new ArrayList<Bucket.Function>());
			for (int i = 0; i < 2 + slot; i++) bucket.increment(null, null, "", "", 0, 0, 0, i, "ERROR", null, true, 0, 0);
			histogram.get(slot).put(request.query(0).key(), bucket);
		}
		handler.handle("p1", "sub", 1, histogram);
		// Drops the cancellation; runAll then runs the flush, which notifies the task.
		scheduler.tasks.remove(0);
		scheduler.runAll();
		return task;
	}

	private JasperDashboardGenerator generator(boolean emailing, TaskRunner... tasks) {
		return new JasperDashboardGenerator(request, "search", "Errors of the day", emailing, admin, "me@here", "a@there,b@there", "Daily", "See attached",
				null, Arrays.asList(tasks), new JReport("Daily report", "ops", null));
	}

	@Test
	public void writesTheDashboardPdfAndEmailsIt() throws Exception {
		// The middle task never got a histogram, yet the dashboard is still written from the other
		// two.
		JasperDashboardGenerator generator = generator(true, task("Errors per minute"), new TaskRunner("Nothing yet", "nothing"), task("Errors again"));
		String path = generator.notify("sub", null, null);
		String date = DateUtil.shortDateFormat.print(DateTimeUtils.currentTimeMillis());
		// notify returns the PDF path under /reports/, in a folder named for today's date and
		// "ops", with the title's space turned into an underscore and a date and time stamp added.
		assertTrue(path, path.matches("/reports/" + date + "/ops/Daily_report_\\d{8}_\\d{6}\\.pdf"));
		File pdf = new File(reports, path.substring("/reports/".length()));
		// Each task's data is written as a CSV under data, with the task name made file-safe the
		// same way.
		assertTrue(new File(reports, date + "/ops/data/Errors_per_minute.csv").isFile());
		String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
		assertTrue(text, text.contains("Daily report"));
		assertTrue(text, text.contains("Errors of the day"));
		assertTrue(text, text.contains("Errors per minute"));
		assertTrue(text, text.contains("Errors again"));
		// The comma-separated recipient string becomes a list of two addresses, and the PDF is the
		// only attachment.
		assertEquals(Arrays.asList("me@here [a@there, b@there] Daily See attached [" + pdf.getPath() + "]"), emails);
		// A second notify on the same generator does nothing and returns "Already fired".
		assertEquals("Already fired", generator.notify("sub", null, null));

		JasperDashboardGenerator later = generator(false, task("Errors per minute"));
		// Built with emailing false, so no mail goes out.
		later.notify("sub", null, null);
		assertEquals(1, emails.size());
		JasperDashboardGenerator setUp = generator(false, task("Errors per minute"));
		// setupEmail turns mailing on with new addresses, as the second recorded email shows.
		setUp.setupEmail(admin, "you@here", "c@there", "Later", "Again");
		setUp.notify("sub", null, null);
		assertEquals(2, emails.size());
		assertTrue(emails.get(1), emails.get(1).startsWith("you@here [c@there] Later Again"));
	}

	@Test
	public void tasksWithoutResultsGiveNoPdf() {
		// With only a task that has no results, notify returns an error message instead of a path;
		// only the data folder is created and nothing is mailed.
		String result = generator(true, new TaskRunner("Nothing yet", "nothing")).notify("sub", null, null);
		assertTrue(result, result.startsWith("Failed to get DataSources from Tasks:"));
		String date = DateUtil.shortDateFormat.print(DateTimeUtils.currentTimeMillis());
		assertEquals("[data]", Arrays.toString(new File(reports, date + "/ops").list()));
		assertTrue(emails.isEmpty());
	}
}
