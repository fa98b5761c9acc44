/*
 * Array helper that joins two string arrays into a new one.
 */
package com.milefen.common.collection;

public class Arrays {

	/**
	 * Returns the items of first followed by those of to.
	 */
	public static String[] preppend(String[] to, String[] first) {
		// Neither input is changed: to {c} and first {a, b} give {a, b, c}.
		String[] result = new String[first.length + to.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(to, 0, result, first.length, to.length);
		return result;
	}
}
