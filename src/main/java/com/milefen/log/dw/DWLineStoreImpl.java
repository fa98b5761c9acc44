/*
 * Stores log lines in a Berkeley DB EntityStore. Each operation wraps its work in a transaction
 * worker and runs it through runTxn. Adding lines, archiving and bucket repair produce keys of
 * individually stored lines that are no longer needed. These keys build up in lineKeysToDelete and
 * are deleted in batches by cleanupArchivedLines, which runs once the queue passes
 * archiveTriggerLimit or on an hourly schedule. The cleaning flag, lock and condition make add
 * wait while a cleanup is in progress. When a scheduler is supplied, the constructor also
 * schedules daily archiving of old files and the hourly cleanup and repair.
 */
package com.milefen.log.dw;

import com.milefen.common.LifeCycle;
import com.milefen.common.collection.CompactingConcurrentLinkedQueue;
import com.milefen.log.index.Indexer;
import com.milefen.log.index.LogFile;
import com.sleepycat.collections.TransactionRunner;
import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.model.AnnotationModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class DWLineStoreImpl implements DWLineStore {

	
	private static final Logger LOGGER = Logger.getLogger(DWLineStore.class);
	private final EntityStore entityStore;
	private Environment myEnv;
	LifeCycle.State state = LifeCycle.State.STOPPED;
	/**
	 * Shared between the threads that add keys through addAll and the cleanup, which drains the
	 * queue with take.
	 */
	BlockingQueue<LineKey> lineKeysToDelete = new CompactingConcurrentLinkedQueue<LineKey>(1000L);

	private final ScheduledExecutorService scheduler;

	/**
	 * 10 * 1024 = 10240 keys; a cleanup is triggered only once the queue holds more than this.
	 */
	int archiveTriggerLimit = 10 * 1024;

	private final Indexer indexer;


	public DWLineStoreImpl(EntityStore entityStore, Environment myEnv, StoreConfig storeConfig, ScheduledExecutorService sched, Indexer indexer) {
		this.entityStore = entityStore;
		this.myEnv = myEnv;
		this.scheduler = sched;
		this.indexer = indexer;
		// The model is written reflectively into the StoreConfig's "model" field; if that fails,
		// the failure is only logged and construction carries on.
		AnnotationModel model = new AnnotationModel();
		model.registerClass(BucketedDataLinesProxy.class);
        // Make BDB able to serialize (proxy) the entity object
		setValueOnConfig(storeConfig, "model", model);
		if (sched != null) {
			scheduler.scheduleAtFixedRate(new Runnable() {
				public void run() {
					archiveOldFiles();
				}
			}, 23 - new DateTime().getHourOfDay(), 24, TimeUnit.HOURS);
			
			scheduler.scheduleAtFixedRate(new Runnable() {
				public void run() {
					// The whole body is wrapped in a catch for Throwable because an exception
					// escaping a scheduleAtFixedRate task would cancel all its later runs.
					try {
						cleanupArchivedLines(false);
						List<BucketKey> reportBadLineData = reportBadLineData();
						LOGGER.info("Fixing Buckets:" + reportBadLineData);
						for (BucketKey bucketKey : reportBadLineData) {
							int fixedCount = fixArchivedBucketLines(bucketKey);
							LOGGER.info("Fixing Bucket:"+ bucketKey + " count:" + fixedCount);
						}
					
						triggerCleanupIfNeeded();
					} catch (Throwable t) {
						LOGGER.info("Cleanup problem", t);
					}
				}
			}, 15, 60, TimeUnit.MINUTES);
		}
	}


	protected List<BucketKey> reportBadLineData() {
		// The thread's priority is lowered for the scan and restored in finally, because scheduler
		// threads run other tasks too.
		int priority = Thread.currentThread().getPriority();
		try {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			ReportBadLinesTxn txn = new ReportBadLinesTxn(entityStore, indexer);
			runTxn(txn);
			return txn.getBucketsToFix();
		} finally {
			Thread.currentThread().setPriority(priority);
		}
	}
	
	protected int fixArchivedBucketLines(BucketKey bucketKey) {
		PrimaryIndex<LineKey, Line> pi = entityStore.getPrimaryIndex(LineKey.class, Line.class);
		// Reads every Line stored individually in the bucket's range, from fromLine to toLine()
		// inclusive of both ends, with uncommitted reads.
		EntityCursor<Line> storedLines = pi.entities(null, new LineKey(bucketKey.fileId, bucketKey.fromLine), true, new LineKey(bucketKey.fileId, bucketKey.toLine()), true, CursorConfig.READ_UNCOMMITTED);
		
		List<Line> fixedLines = new ArrayList<Line>();
		List<LineKey> shouldICollectLinesHereThatCanBeDeleted = new ArrayList<LineKey>();
		try {
			for (Line line : storedLines) {
				fixedLines.add(line);
				shouldICollectLinesHereThatCanBeDeleted.add(line.key);
			}
			// The lines are fed back through add so they reach their bucket again, and their keys
			// are queued for deletion afterwards. The cursor is closed in finally even if add
			// throws.
			add(fixedLines);

			// add them back onto the list for deletion - just in case
			lineKeysToDelete.addAll(shouldICollectLinesHereThatCanBeDeleted);
		} finally{
			storedLines.close();
		}
		
		return fixedLines.size();
	}
	

	protected void archiveOldFiles() {
		LOGGER.info("ArchiveOLDFiles");
		ArchiveOldFilesTxn archiveTxn = new ArchiveOldFilesTxn(entityStore);
		runTxn(archiveTxn);
		LOGGER.info("ArchiveOLDFiles:" + archiveTxn.archive.size());
		// Line keys released by archiving are queued for deletion, and a cleanup starts if the
		// queue is now large enough.
		lineKeysToDelete.addAll(archiveTxn.archive);
		triggerCleanupIfNeeded();
	}
	
  protected void deleteLine(LineKey take) {
  	runTxn(new DeleteLineTxn(entityStore, Arrays.asList(take)));
  }
  private void deleteLines(List<LineKey> linesToDelete) {
  	runTxn(new DeleteLineTxn(entityStore, linesToDelete));
  }

	/**
	 * Buckets and lines are removed in two separate transactions, buckets first. The log line
	 * reports how many ids were given, and the return value is the total of both deletion counts.
	 */
	public int deleteFile(int... logId) {
		DeleteExpiredFilesTxn bucketsTxn = new DeleteExpiredFilesTxn(entityStore, logId);
		runTxn(bucketsTxn);
		
		DeleteLinesTxn linesTxn = new DeleteLinesTxn(entityStore, logId);
		runTxn(linesTxn);
		LOGGER.info(String.format("Deleted LogId[%d] Buckets[%d] Lines[%d]", logId.length, bucketsTxn.getDeleted(), linesTxn.getDeleted()));

		return bucketsTxn.getDeleted() + linesTxn.getDeleted() ;
	}

	@Override
	public void start() {
		this.state = LifeCycle.State.STARTED;
	}
	
	@Override
	public void stop() {
		state = LifeCycle.State.STOPPED ;
	}
	
	@Override
	public void iterateLines(int logId, int from, int to, LineIterator iterator, boolean desc) {
		BucketedDBIteratorTxn2 txn = new BucketedDBIteratorTxn2(entityStore, logId, from, to, iterator, desc);
		runTxn(txn);
	}
	
	
	/**
	 * Records the number of a line containing any of a comma-separated list of terms, each
	 * trimmed, so "ERROR, WARN" matches "ERROR" or "WARN". With a null or empty list, the first
	 * line scanned is taken and the scan stops.
	 */
	public static class FindNextLineMatching implements LineIterator {
		private String[] matchingThis = new String[0];
		private int lineNo = -1;
		private final boolean firstMatch;
		
		public FindNextLineMatching(String matchingThis, boolean firstMatch ) {
			if (matchingThis != null && matchingThis.length()>0) {
				String[] items = matchingThis.split(",");
				ArrayList<String> itemsss = new ArrayList<String>();
				for (String item : items) {
					itemsss.add(item.trim());
				}
				this.matchingThis = itemsss.toArray(new String[0]);
			}
			this.firstMatch = firstMatch;
		}

		@Override
		public boolean scan(long time, int lineNo, String lineContent) {
			if (matchingThis.length == 0) {
				this.lineNo = lineNo;
				return false;
			}
			// Returning false asks the iteration to stop. With firstMatch false the scan keeps
			// going, so lineNo ends as the last matching line seen.
			for (String item : matchingThis) {

				if (lineContent.contains(item)) {
					this.lineNo = lineNo;
					if (firstMatch) return false;
				}
			}
			return true;
		}
		
		
	}

	/**
	 * lineNo starts at -1 and keeps that value when no line matches.
	 */
	public int nextMatchingLine(int logId, int lineNumber, int to, String toMatch, boolean firstMatch) {
		FindNextLineMatching nextMatch = new FindNextLineMatching(toMatch, firstMatch);
		iterateLines(logId, lineNumber, to, nextMatch, true);
		return nextMatch.lineNo;
	}

	@Override
	public void archive(int logId) {
		ArchiveLogFileTxn worker = new ArchiveLogFileTxn(entityStore, logId);
		runTxn(worker);
		List<LineKey> archived = worker.getArchived();
		if (archived.size() > 0) {
			LOGGER.info("Archiving:" + logId);
			lineKeysToDelete.addAll(archived);
			triggerCleanupIfNeeded();
		}

	}
	
	@Override
	public void add(Line... line) {
		waitForCleaner();
		AddLineToBucketTxn worker = new AddLineToBucketTxn(entityStore, line);
		runTxn(worker);
		
		lineKeysToDelete.addAll(worker.getLineKeysToDelete());
		triggerCleanupIfNeeded();
		if (worker.failed()) {
			LOGGER.info("Retrying Txn");
			worker = new AddLineToBucketTxn(entityStore, line);
			runTxn(worker);
			lineKeysToDelete.addAll(worker.getLineKeysToDelete());
			triggerCleanupIfNeeded();
		}
	}
	
	private void waitForCleaner() {
		// This check runs without the lock so that adds do not block while no cleanup is running;
		// the flag is checked again under the lock before awaiting, so a cleanup that ends between
		// the two checks is not waited for.
		if (!isCleaningNow.get()) return;
		cleaningLock.lock();
		try {
			if (isCleaningNow.get() ) {
				isCleaningCondition.await();

			}
		} catch (InterruptedException e) {
			// An interrupt while waiting is passed on to the caller wrapped in a RuntimeException.
			throw new RuntimeException(e);
		} finally {
			cleaningLock.unlock();
		}

	}

	@Override
	public void add(List<Line> lines) {
		Line[] linesAsArray = lines.toArray(new Line[0]);
		this.add(linesAsArray);
	}

	@Override
	public boolean iterateLines(int fileId, LineIterator lineIterator, int... number) {
		BucketedDBIteratorTxn worker = new BucketedDBIteratorTxn(entityStore, fileId, lineIterator, number, false);
		runTxn(worker);
		return worker.isKeepProcessing();
	}

	@Override
	public String readLine(int logId, int number) {
		StoringLineIterator storingLineIterator = new StoringLineIterator();
		this.iterateLines(logId, storingLineIterator, number);
		// If the line is not found, the list is empty and get(0) throws IndexOutOfBoundsException.
		return storingLineIterator.lines.get(0);
	}

	
	public List<String> readLines(int logId, int from, int to) {
		StoringLineIterator storingLineIterator = new StoringLineIterator();
		this.iterateLines(logId, storingLineIterator, from, to);
		return storingLineIterator.lines;
	}
	
	/**
	 * Moves forward one page of size to - from at a time until a page returns lines or to passes
	 * maxLine. For example, from 0, to 50, maxLine 200 tries 0–50, 50–100, 100–150 and 150–200,
	 * then stops with an empty list.
	 */
	public List<String> readLinesUntilWeGetSome(int fileId, int from, int to,  int maxLine) {
		List<String> results = new ArrayList<String>();
		int pageSize = to-from;
		while (results.size() == 0 && to <= maxLine) {
			results = readLines(fileId, from, to);
			if (results.size()==0) {
				from = from + pageSize;
				to = to + pageSize;
			}
		}
		return results;
	}

	/**
	 * A DatabaseException is logged, followed by a 500 ms pause, and is not rethrown, so the
	 * caller goes on with whatever the worker collected. A message containing
	 * "DBChecksumException" ends the process with status 10. Any other Throwable is rethrown as a
	 * RuntimeException that carries only the original's text.
	 */
	private void runTxn(TransactionWorker worker) {
		try {
			try {
				TransactionRunner transactionRunner = new TransactionRunner(myEnv);
				transactionRunner.run(worker);
			} catch (DatabaseException e) {
				LOGGER.warn(String.format("Transaction Failed - DatabaseException occured BucketedIndexer: worker:%s", worker), e);
				pause();
				if (String.valueOf(e.getMessage()).contains("DBChecksumException")) {
					System.err.println("DBChecksumException is fatal and means the DB is stuffed - AND will most likely force OOM, so rebooting agent to fix");
					LOGGER.error("DBChecksumException is fatal and means the DB is stuffed - AND will most likely force OOM, so rebooting agent to fix");
					System.exit(10);
				}
			} catch (Throwable e) {
				pause();
				throw new RuntimeException("Txn Worker:" + worker + " Failed:"+ e.toString());

			}
		} finally {
		}
	}

	private void pause() {
		try {Thread.sleep(500);} catch (InterruptedException e) {}
	}
	
	
	private static class StoringLineIterator implements LineIterator {

		public List<String> lines = new ArrayList<String>();
		public int readCount;

		@Override
		public boolean scan(long time, int lineNo, String lineContent) {
			lines.add(lineContent);
			readCount++;
			return true;
		}
		
	}
	/**
	 * getDeclaredField sees only fields declared on the config's own class. The previous
	 * accessibility is restored afterwards, and any failure is only logged.
	 */
	private void setValueOnConfig(Object config, String fieldName, Object value) {
		try {
			Field field = config.getClass().getDeclaredField(fieldName);
			boolean accessible = field.isAccessible();
			field.setAccessible(true);
			field.set(config, value);
			field.setAccessible(accessible);
		} catch (Throwable t) {
			LOGGER.warn(t.toString(),t);
		}

	}
	
	/**
	 * A waiting add awaits isCleaningCondition, and cleanupArchivedLines signals it when it
	 * finishes.
	 */
	final Lock cleaningLock = new ReentrantLock();
	final Condition isCleaningCondition  = cleaningLock.newCondition();
	final AtomicBoolean isCleaningNow = new AtomicBoolean(false);
	
	/**
	 * Deletes Lines associated with buckets that have been written into archive
	 *  */
	public void cleanupArchivedLines(boolean force) {
		// The flag is set before the lock is taken, so adds that arrive from now on start to wait.
		isCleaningNow.set(true);
		cleaningLock .lock();
		// The count is taken before the queue is drained, so the logged number is the queue size
		// at the start.
		int count = lineKeysToDelete.size();
		try {
			// only clean if we have 1024 items to delete
			if (!force) { if (lineKeysToDelete.size() < 1024) return; }
			// Unless forced, a queue of fewer than 1024 keys returns early; the finally block
			// still clears the flag and wakes any waiting adds.
			LOGGER.info(" >> Cleanup");
			ArrayList<LineKey> linesToDelete = new ArrayList<LineKey>();
			
			while (lineKeysToDelete.size() > 0) {
				linesToDelete.add(lineKeysToDelete.take());
				// A batch is deleted once it holds more than 100 keys, each batch in its own
				// transaction, so 250 keys are deleted as 101, 101 and then 48.
				if (linesToDelete.size() > 100) {
					deleteLines(linesToDelete);
					linesToDelete.clear();
				}
			}
			deleteLines(linesToDelete);
			LOGGER.info(" << CleanupDone:" + count + " linesRemoved" );
		} catch(Exception e) {
			LOGGER.warn("CLEANUP ERROR:" + e.toString(), e);
		} finally {
			isCleaningNow.set(false);
			// A Condition must be signalled while its lock is held, so this comes before unlock.
			// Every waiting add is woken.
			isCleaningCondition.signalAll();
			cleaningLock.unlock();
		}
	}


	public ReportBadLinesTxn dumpStats(DWCallback dwCallback) {
		ReportBadLinesTxn txn = new ReportBadLinesTxn(entityStore, indexer);
		// The callback is optional; without it the report runs with only the store and the
		// indexer.
		if (dwCallback != null) txn.addCallback(dwCallback);
		runTxn(txn);
		return txn;
	}

	private void triggerCleanupIfNeeded() {
		if (lineKeysToDelete.size() > archiveTriggerLimit) { 
			// Without a scheduler given to the constructor, the cleanup runs here.
			if (scheduler == null) cleanupArchivedLines(false);
			else scheduler.execute(new Runnable() { public void run() { cleanupArchivedLines(false); } });
		}
	}

	public void delete(List<LogFile> logFiles) {
		int[] ids = new int[logFiles.size()];
		int i=0;
		for (LogFile logFile : logFiles) {
			try {
				// The index is incremented before getId runs, so an entry whose getId throws
				// leaves 0 in its slot, and that 0 is passed to deleteFile.
				ids[i++] = logFile.getId();
			} catch (Throwable t) {
				// ignore
			}
		} 
		deleteFile(ids);
	}

}
