/*
 * A read-only RandomAccessFile; opening a file that does not exist throws FileNotFoundException.
 */
package com.milefen.common.file;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A file read a line at a time; readLine gives null at the end.
 */
public class RAF extends RandomAccessFile {

	public RAF(String path) throws FileNotFoundException {
		super(path, "r");
	}
}
