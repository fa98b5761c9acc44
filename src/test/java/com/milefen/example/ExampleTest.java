/*
 * End-to-end test that writes a temporary log of 10300 timestamped lines and runs Example.main on
 * it with the query ERROR and a fresh working directory. It then checks the hit count that the
 * program prints.
 */
package com.milefen.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.junit.Test;

public class ExampleTest {

	@Test
	public void storesAndSearchesALogLargeEnoughToCleanUp() throws Exception {
		File log = File.createTempFile("large", ".log");
		log.deleteOnExit();
		FileWriter writer = new FileWriter(log);
		DateTime time = new DateTime(2026, 5, 6, 9, 0);
		for (int i = 0; i < 10300; i++) {
			// Every 17th line from i = 0 is ERROR: indexes 0, 17, ..., 10285 give 10285 / 17 + 1 =
			// 606 hits, the count asserted below. Lines are 350 ms apart.
			writer.write(time.plusMillis(i * 350).toString("yyyy-MM-dd HH:mm:ss,SSS") + (i % 17 == 0 ? " ERROR" : " INFO ") + " [main] web01 message " + i + "\n");
		}
		writer.close();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped so the program's output can be inspected; the finally block
		// restores it even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			Example.main(new String[] {log.getPath(), "ERROR", Files.createTempDirectory("example").toString()});
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("Query: ERROR hits: 606"));
	}
}
