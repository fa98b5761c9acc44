package com.milefen.log.dw;

import com.milefen.log.LogProperties;
import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;

public class ArchiveOldFilesTxn implements TransactionWorker {

	private final EntityStore entityStore;

	public ArchiveOldFilesTxn(EntityStore entityStore) {
		super();
		this.entityStore = entityStore;
	}

	ArrayList<LineKey> archive = new ArrayList<LineKey>();
	
	public void doWork() throws Exception {
		PrimaryIndex<BucketKey, BucketedData> pi = entityStore.getPrimaryIndex(BucketKey.class, BucketedData.class);
		PrimaryIndex<LineKey, Line> linePI = entityStore.getPrimaryIndex(LineKey.class, Line.class);
		
		// Walks every bucket of every file without taking read locks.
		EntityCursor<BucketKey> keys = pi.keys(null, CursorConfig.READ_UNCOMMITTED);
	
		try {
			for (BucketKey bucketKey : keys) {
				BucketedData bucketedData = pi.get(bucketKey);
				// Only buckets older than the maximum tail dequeue days are archived. The bucket is
				// put back so that its archived lines are kept.
				if (bucketedData.getAgeInDays()  > LogProperties.getMaxTailDequeueDays()) {
					ArrayList<LineKey> archivedKeys = bucketedData.archive(null, linePI, false, new ArrayList<Line>());
					if (archivedKeys != null) {
						archive.addAll(archivedKeys);
					}
					pi.putNoReturn(null, bucketedData);
				}
			}
		} catch (RuntimeException e) {
			// The transaction is aborted and no key is handed back for deletion.
			archive.clear();
			throw e;
		} finally {
			keys.close();
		}
		
	}

	public ArrayList<LineKey> getArchive() {
		return archive;
	}


}
