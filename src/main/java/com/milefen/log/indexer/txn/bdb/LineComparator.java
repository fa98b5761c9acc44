/*
 * Orders keys of the form "time:line" numerically, by time first and line number second. For
 * example, "100:7" sorts before "100:12", the reverse of plain string order. A key without ':' or
 * with a non-numeric part makes compare throw.
 */
package com.milefen.log.indexer.txn.bdb;

import java.io.Serializable;
import java.util.Comparator;
import java.util.regex.Pattern;

public class LineComparator implements Comparator<String> , Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Pattern compile = Pattern.compile(":");
	public LineComparator() {
	}

	@Override
	public int compare(String key1, String key2) {
		final String[] split1 = splitIt(key1);
		final String[] split2 = splitIt(key2);
		final Long time1 = new Long(split1[0]);
		final Long time2 = new Long(split2[0]);
		if (!time1.equals(time2)) {
			return time1.compareTo(time2);
		}
		final Long l1 = new Long(split1[1]);
		final Long l2 = new Long(split2[1]);
		return l1.compareTo(l2);
	}

	private String[] splitIt(String str1) {
		return compile.split(str1);
	}

}
