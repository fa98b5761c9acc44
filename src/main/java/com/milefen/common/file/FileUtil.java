/*
 * File helpers that create directories and read the first lines of a file through the reader
 * RafFactory picks for the break rule.
 */
package com.milefen.common.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

	public static boolean mkdir(String path) {
		// mkdirs also creates any missing parent folders, and it gives false when the folder
		// already exists.
		return new File(path).mkdirs();
	}

	/**
	 * Reads up to lines lines from the start of the file.
	 */
	public static List<String> readLines(String path, int lines, String breakRule) throws IOException {
		List<String> results = new ArrayList<String>();
		RAF raf = RafFactory.getRaf(path, breakRule);
		try {
			String line;
			// The size test comes first, so nothing is read once the limit is met, and a limit of
			// zero or less reads nothing.
			while (results.size() < lines && (line = raf.readLine()) != null) {
				results.add(line);
			}
		} finally {
			// The file is closed even when a read fails.
			raf.close();
		}
		return results;
	}
}
