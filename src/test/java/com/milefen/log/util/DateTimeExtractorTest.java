/*
 * Tests DateTimeExtractor, which finds a date format in a log line and parses its time, either
 * from built-in formats or from a user format that first skips to a field. LAST_MOD is passed as
 * the reference time: it supplies the year for formats without one and is the fallback when no
 * date is found. The file methods read up to a given number of lines from a temporary file.
 */
package com.milefen.log.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Test;

public class DateTimeExtractorTest {

	/**
	 * WHEN is the time that every sample line shows.
	 */
	static final long WHEN = new DateTime(2026, 3, 4, 10, 15, 30).getMillis();
	static final long LAST_MOD = new DateTime(2026, 3, 5, 0, 0).getMillis();

	private static void assertFound(String format, long time, String line) {
		DateTimeExtractor extractor = new DateTimeExtractor();
		assertEquals(line, format, extractor.getFormat(line, LAST_MOD));
		// The line is the assertion message, so a failing case names itself.
		assertEquals(line, new Date(time), extractor.getTime(line, LAST_MOD));
	}

	@Test
	public void findsTheFormatAndTimeOfCommonLines() {
		assertFound("yyyy-MM-dd HH:mm:ss,SSS", WHEN + 123, "2026-03-04 10:15:30,123 INFO x");
		// The syslog format has no year, so the year comes from LAST_MOD. A one-digit day padded
		// with a space matches the same format as "04".
		assertFound("MMM dd HH:mm:ss", WHEN, "Mar  4 10:15:30 host sshd[1]: x");
		assertFound("MMM dd HH:mm:ss", WHEN, "Mar 04 10:15:30 host sshd[1]: x");
		// The "char:[" prefix makes the time start after the first '['.
		assertFound("char:[ dd/MMM/yyyy:HH:mm:ss", WHEN, "127.0.0.1 - - [04/Mar/2026:10:15:30 +0000] \"GET /\"");
		// A bare number is reported as UNIX_LONG. Ten digits are read as seconds and scaled to
		// milliseconds, and thirteen digits are taken as milliseconds.
		assertFound("UNIX_LONG", 1772619330000L, "1772619330");
		assertFound("UNIX_LONG", 1772619330123L, "1772619330123 GET /");
		assertFound("UNIX_LONG", 1772619330000L, "1772619330 job done");
	}

	@Test
	public void customFormatsWithOffsetsComeFirst() {
		// "1t" reads the date after the first tab.
		assertEquals(new Date(WHEN), new DateTimeExtractor("1t yyyy-MM-dd HH:mm:ss").getTime("host\t2026-03-04 10:15:30\tx", LAST_MOD));
		assertEquals(new Date(WHEN), new DateTimeExtractor("5s yyyy-MM-dd HH:mm:ss").getTime("host   2026-03-04 10:15:30 x", LAST_MOD));
		// A date that ends the line, with nothing after it, parses just as well.
		assertEquals(new Date(WHEN), new DateTimeExtractor("1t yyyy-MM-dd HH:mm:ss").getTime("db01\t2026-03-04 10:15:30", LAST_MOD));
		assertEquals(new Date(WHEN), new DateTimeExtractor("5s yyyy-MM-dd HH:mm:ss").getTime("node 2026-03-04 10:15:30", LAST_MOD));
		// "char:|2" reads after the second '|', and "2csv" reads after the second comma.
		assertEquals(new Date(WHEN), new DateTimeExtractor("char:|2 yyyy-MM-dd HH:mm:ss").getTime("a|b|2026-03-04 10:15:30|x", LAST_MOD));
		assertEquals(new Date(WHEN), new DateTimeExtractor("2csv yyyy-MM-dd HH:mm:ss").getTime("a,b,2026-03-04 10:15:30,x", LAST_MOD));
		// an empty field before the date
		assertEquals(new Date(WHEN), new DateTimeExtractor("2t yyyy-MM-dd HH:mm:ss").getTime("host\t\t2026-03-04 10:15:30\tx", LAST_MOD));
		// With a user format that matches, getFormat returns the user format text itself.
		assertEquals("char:|2 yyyy-MM-dd HH:mm:ss", new DateTimeExtractor("char:|2 yyyy-MM-dd HH:mm:ss").getFormat("a|b|2026-03-04 10:15:30|x", LAST_MOD));
	}

	@Test
	public void lineWithoutDateGivesTheDefault() {
		DateTimeExtractor extractor = new DateTimeExtractor();
		assertNull(extractor.getFormat("no date in this line at all", LAST_MOD));
		// With no date, the format is null and the time falls back to the long passed in.
		assertEquals(new Date(42000L), extractor.getTime("no date in this line at all", 42000L));
	}

	@Test
	public void readsTheFormatAndStartTimeOfAFile() throws Exception {
		File file = File.createTempFile("dates", ".log");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("starting up\n2026-03-04 10:15:30,123 INFO x\n2026-03-04 10:16:00,000 INFO y\n");
		writer.close();
		DateTimeExtractor extractor = new DateTimeExtractor();
		// The first line has no date, so the format comes from the second of the five lines read.
		assertEquals("yyyy-MM-dd HH:mm:ss,SSS", extractor.getFormat(file, 5, "SingleLine"));
		// The start time is that of the first dated line, WHEN plus 123 ms.
		assertEquals(WHEN + 123, extractor.getFileStartTime(file, 5));
		assertEquals("yyyy-MM-dd HH:mm:ss,SSS", extractor.getActiveFormat());
		// Reading just one line finds no date, so the start time falls back to the file's
		// last-modified time.
		assertEquals(file.lastModified(), extractor.getFileStartTime(file, 1));
	}

	@Test
	public void testWithFormatReportsWhatItFound() {
		String report = DateTimeExtractor.testWithFormat("1t yyyy-MM-dd HH:mm:ss", "host\t2026-03-04 10:15:30\tx");
		// The report starts with the time parsed by the user format, marks the user formatter with
		// "** ", and lists the built-in formats after " -", one per line.
		assertTrue(report, report.startsWith("UserFormat:" + new Date(WHEN)));
		assertTrue(report, report.contains("** Formatter:1t yyyy-MM-dd HH:mm:ss"));
		assertTrue(report, report.contains(" -yyyy-MM-dd HH:mm:ss,SSS\n"));
	}
}
