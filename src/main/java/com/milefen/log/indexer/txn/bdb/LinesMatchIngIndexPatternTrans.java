/*
 * Collects the lines that a pattern index recorded for one log, field set, field name and query
 * between two times. doWork walks the PatternIndex entries keyed by those values, with times from
 * start to end inclusive. It appends each entry's between(start, end, maxLines) result until the
 * list reaches maxLines.
 */
package com.milefen.log.indexer.txn.bdb;

import com.milefen.log.index.Line;
import com.milefen.log.index.PatternIndex;
import com.milefen.log.index.PatternIndexKey;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.List;

public class LinesMatchIngIndexPatternTrans implements LogTransactionWorker {

	private final String query;
	private final EntityStore store;
	private final int maxLines;

	private long start;

	private final long end;

	private List<Line> results = new ArrayList<Line>();

	private final int logId;

	private final String fieldSetId;

	private final String fieldName;

	public LinesMatchIngIndexPatternTrans(EntityStore store, int logId, String fieldSetId, String fieldName, String query, long start, long end, int maxLines) {
		this.store = store;
		this.logId = logId; 
		this.fieldSetId = fieldSetId;
		this.fieldName = fieldName;
		this.query = query; 
		this.start = start; 
		this.end = end;
		this.maxLines = maxLines;
	}
	
	public EntityStore getStore() {
		return store;
	}

	@Override
	public void doWork() throws Exception {
		 final PrimaryIndex<PatternIndexKey, PatternIndex> pi = store.getPrimaryIndex(PatternIndexKey.class, PatternIndex.class);
		 
		 // Both bounds share every key part except time, and the read uses no transaction and
		 // uncommitted reads.
		 EntityCursor<PatternIndex> cursor = pi.entities(null, new PatternIndexKey(logId, fieldSetId, fieldName, query, start), true,new PatternIndexKey(logId, fieldSetId, fieldName, query,end), true, CursorConfig.READ_UNCOMMITTED);
		
		
		 try {
			 boolean cont = true;
			 while (cont && cursor.next() != null) {
				 // The size check runs before each append, so one entry can push the list past
				 // maxLines. For example, with maxLines 100 and 90 lines collected, every line the
				 // next entry returns is still added.
				 if (results.size() >= maxLines) {
					 return;
				 }
				 
				 PatternIndex current = cursor.current();
				 
				 results.addAll(current.between(start, end, maxLines));
			 }
			 
			 
			 
		 } finally {
			 cursor.close();
		 }
	}
	
	public List<Line> results() {
		return results;
	}
}
