/*
 * Picks the line reader for a file and a break rule; the caller must close the RAF it returns.
 */
package com.milefen.common.file;

import java.io.IOException;

public class RafFactory {

	/**
	 * Only the single line break rule is known, so every rule reads plain lines.
	 */
	public static RAF getRaf(String path, String breakRule) throws IOException {
		return new RAF(path);
	}
}
