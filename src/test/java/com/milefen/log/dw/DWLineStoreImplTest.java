/*
 * Tests DWLineStoreImpl over a JE store. Lines are added in batches per log id and grouped into
 * buckets keyed by log id and starting line (0, 100, 200). Buckets are archived, and cleanup later
 * deletes the individual line rows while archived buckets still serve reads. lines() builds line i
 * with time 1000 * i ms and ERROR on every seventh. The tests cover reads, multi-line splitting,
 * matching, age-based archiving, deletion, the cleanup lock handshake and the bad-data report.
 */
package com.milefen.log.dw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milefen.log.JeStore;
import com.milefen.log.index.LogFile;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class DWLineStoreImplTest {

	@Rule
	public JeStore je = new JeStore();

	@After
	public void resetClock() {
		// Tests that fix the clock restore system time, so later tests see the real time.
		DateTimeUtils.setCurrentMillisSystem();
	}

	static List<Line> lines(int logId, int from, int to) {
		List<Line> lines = new ArrayList<Line>();
		for (int i = from; i <= to; i++) {
			lines.add(new Line(logId, i, 1000L * i, (i % 7 == 0 ? "ERROR " : "INFO ") + "line " + i));
		}
		return lines;
	}

	static List<String> contents(List<Line> lines) {
		List<String> result = new ArrayList<String>();
		for (Line line : lines) result.add(line.content);
		return result;
	}

	private int rows() {
		// Counts the individual Line rows, which cleanup removes for archived buckets.
		return (int) je.store.getPrimaryIndex(LineKey.class, Line.class).count();
	}

	private BucketedData bucket(int logId, int line) {
		return je.store.getPrimaryIndex(BucketKey.class, BucketedData.class).get(new BucketKey(logId, line));
	}

	@Test
	public void addsAndReadsLinesInBatchesAroundABucket() {
		DWLineStoreImpl dw = je.lineStore();
		dw.add(lines(1, 1, 30));
		dw.add(lines(1, 31, 250));
		dw.add(lines(2, 120, 130));

		assertEquals("INFO line 5", dw.readLine(1, 5));
		assertEquals(contents(lines(1, 95, 105)), dw.readLines(1, 95, 105));
		assertEquals(contents(lines(1, 240, 250)), dw.readLines(1, 240, 260));
		assertTrue(bucket(1, 0).isArchived());
		assertTrue(bucket(1, 100).isArchived());
		assertTrue(!bucket(1, 200).isArchived());
		// the window moves on until it finds lines
		assertEquals(contents(lines(2, 120, 130)), dw.readLinesUntilWeGetSome(2, 0, 50, 200));
		assertEquals(new ArrayList<String>(), dw.readLinesUntilWeGetSome(2, 0, 50, 90));
	}

	@Test
	public void breaksMultiLineEntriesAndFindsMatches() {
		DWLineStoreImpl dw = je.lineStore();
		List<Line> lines = lines(1, 1, 10);
		lines.get(9).content = "ERROR a\nb\nc";
		lines.addAll(lines(1, 13, 20));
		dw.add(lines);

		final List<String> seen = new ArrayList<String>();
		dw.iterateLines(1, 9, 14, new LineIterator() {
			public boolean scan(long time, int line, String content) {
				seen.add(line + ":" + content);
				return true;
			}
		}, true);
		assertEquals(Arrays.asList("9:INFO line 9", "10:ERROR a", "11:b", "12:c", "13:INFO line 13", "14:ERROR line 14"), seen);

		assertEquals(7, dw.nextMatchingLine(1, 1, 20, "ERROR", true));
		assertEquals(14, dw.nextMatchingLine(1, 1, 20, "nothing, ERROR", false));
		assertEquals(12, dw.nextMatchingLine(1, 1, 20, "line 8 , c", false));
		assertEquals(-1, dw.nextMatchingLine(1, 1, 20, "WARN", true));
	}

	@Test
	public void archivedLinesReadBackAfterCleanup() {
		DWLineStoreImpl dw = je.lineStore();
		// with no scheduler a cleanup past the limit runs in the caller
		dw.archiveTriggerLimit = 0;
		dw.add(lines(1, 1, 30));
		dw.add(lines(2, 1, 10));
		dw.archive(1);
		assertTrue(bucket(1, 0).isArchived());
		assertTrue(!bucket(2, 0).isArchived());
		assertEquals(contents(lines(1, 1, 30)), dw.readLines(1, 1, 30));

		// Cleanup deletes log 1's 30 line rows, yet its lines still read back from the archived
		// bucket; log 2's 10 rows remain.
		dw.cleanupArchivedLines(true);
		assertEquals(10, rows());
		assertEquals(contents(lines(1, 1, 30)), dw.readLines(1, 1, 30));
		assertEquals(contents(lines(2, 1, 10)), dw.readLines(2, 1, 10));
	}

	@Test
	public void cleanupWakesEveryWaitingAdd() throws Exception {
		final DWLineStoreImpl dw = je.lineStore();
		// Marks a cleanup as running, so each add waits on isCleaningCondition.
		dw.isCleaningNow.set(true);
		List<Thread> adds = new ArrayList<Thread>();
		for (int i = 1; i <= 2; i++) {
			final int logId = i;
			Thread add = new Thread() {
				public void run() {
					dw.add(lines(logId, 1, 5));
				}
			};
			add.start();
			adds.add(add);
		}
		int waiting = 0;
		// Polls under the lock until both adding threads wait on the condition, so the cleanup
		// below finds them blocked.
		while (waiting < 2) {
			Thread.sleep(10);
			dw.cleaningLock.lock();
			waiting = ((ReentrantLock) dw.cleaningLock).getWaitQueueLength(dw.isCleaningCondition);
			dw.cleaningLock.unlock();
		}
		// Ending the cleanup has to wake both waiters; if only one woke, the other would still be
		// blocked after its 2-second join and only 5 rows would exist.
		dw.cleanupArchivedLines(true);
		for (Thread add : adds) add.join(2000);
		assertEquals(10, rows());
	}

	@Test
	public void archivesBucketsOlderThanTheTailDays() {
		long now = new DateTime(2026, 6, 15, 12, 0).getMillis();
		// Log 1 is added with the clock five days back and log 2 at the fixed now, so
		// archiveOldFiles archives only log 1, and cleanup leaves log 2's 10 rows.
		DateTimeUtils.setCurrentMillisFixed(now - 5 * 24 * 3600 * 1000L);
		DWLineStoreImpl dw = je.lineStore();
		dw.add(lines(1, 1, 50));
		DateTimeUtils.setCurrentMillisFixed(now);
		dw.add(lines(2, 1, 10));

		dw.archiveOldFiles();
		dw.cleanupArchivedLines(true);
		assertTrue(bucket(1, 0).isArchived());
		assertEquals(10, rows());
		assertEquals(contents(lines(1, 10, 12)), dw.readLines(1, 10, 12));
	}

	@Test
	public void deletesOneLogsBucketsAndLines() {
		DWLineStoreImpl dw = je.lineStore();
		dw.add(lines(1, 1, 30));
		dw.add(lines(2, 1, 10));
		dw.add(lines(3, 1, 5));

		// For log 1, deleteFile returns 1 + 30: one bucket plus its 30 line rows.
		assertEquals(1 + 30, dw.deleteFile(1));
		assertEquals(new ArrayList<String>(), dw.readLines(1, 1, 30));
		assertEquals(contents(lines(2, 1, 10)), dw.readLines(2, 1, 10));

		// Removes the buckets and lines of logs 2 and 3 named by the LogFile records.
		dw.delete(Arrays.asList(new LogFile("/b.log", 2, "fs", 0), new LogFile("/c.log", 3, "fs", 0)));
		assertEquals(0, rows());
		assertEquals(null, bucket(3, 0));
	}

	@Test
	public void reportsLiveLinesOrphansAndArchivedBucketsToFix() {
		long now = System.currentTimeMillis();
		// Log 1's record has the current time, and log 2's a time 48 hours earlier.
		je.put(String.class, LogFile.class, new LogFile("/a.log", 1, "fs", now), new LogFile("/old.log", 2, "fs", now - 48 * 3600 * 1000L));
		DWLineStoreImpl dw = je.lineStore();
		// the first batch fills its bucket, which is archived while its line rows wait for cleanup
		dw.add(lines(1, 1, 99));
		dw.add(lines(1, 100, 150));
		dw.add(lines(2, 1, 5));

		// The callback marks only log 1 as orphaned and names every id /a.log.
		ReportBadLinesTxn stats = dw.dumpStats(new DWLineStore.DWCallback() {
			public boolean isOrphand(int fileId) {
				return fileId == 1;
			}

			public String getFilename(int fileId) {
				return "/a.log";
			}
		});
		String report = stats.toString();
		assertTrue(report, report.contains("DW LiveLines:150\n"));
		assertTrue(report, report.contains("LogId:1 lines:150\n"));
		assertTrue(report, !report.contains("LogId:2"));
		assertTrue(report, report.contains("BK:1 0-99 lines:99 orphaned:true\n"));
		assertTrue(report, report.contains("** Orphaned LineCount:150\n"));
		// A second toString call gives the same text.
		assertEquals(report, stats.toString());
		assertTrue(report, report.contains("Fix:BK:1 0-99\n"));

		// Log 1's bucket 0-99 is listed because it is archived while its 99 line rows are still
		// present.
		List<BucketKey> toFix = dw.reportBadLineData();
		assertEquals(Arrays.asList(new BucketKey(1, 0)), toFix);
		assertEquals(99, dw.fixArchivedBucketLines(toFix.get(0)));
		dw.cleanupArchivedLines(true);
		assertEquals(51 + 5, rows());
		assertEquals(contents(lines(1, 1, 150)), dw.readLines(1, 1, 150));
	}
}
