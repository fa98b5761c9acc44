/*
 * A LinkedBlockingQueue that counts the items added through addAll and, once the count reaches the
 * threshold, rebuilds itself keeping only the first copy of each equal item, in queue order. Only
 * addAll is counted and synchronized; the other insert methods go straight to the parent.
 */
package com.milefen.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Blocking queue that drops repeated items each time another compactEvery items have been added.
 */
@SuppressWarnings("serial")
public class CompactingConcurrentLinkedQueue<T> extends LinkedBlockingQueue<T> {

	private final long compactEvery;
	/**
	 * Reset to 0 at each compaction and guarded by this object's lock through the synchronized
	 * addAll.
	 */
	private long addedSinceCompact;

	public CompactingConcurrentLinkedQueue(long compactEvery) {
		this.compactEvery = compactEvery;
	}

	@Override
	public synchronized boolean addAll(Collection<? extends T> items) {
		boolean changed = super.addAll(items);
		addedSinceCompact += items.size();
		if (addedSinceCompact >= compactEvery) {
			addedSinceCompact = 0;
			// LinkedHashSet keeps first occurrences in order: with compactEvery 3, adding [a, b]
			// then [a, c] gives a, b, a, c, then a, b, c.
			ArrayList<T> unique = new ArrayList<T>(new LinkedHashSet<T>(this));
			clear();
			super.addAll(unique);
		}
		return changed;
	}
}
