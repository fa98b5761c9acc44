/*
 * Gzips and ungzips whole byte arrays in memory. Both calls take a context, but every call uses
 * gzip whatever context is passed.
 */
package com.milefen.common.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressorConfig {

	/**
	 * Where the data goes; LOCAL data stays on this machine and is gzipped.
	 */
	public enum Context { LOCAL }

	public static byte[] compress(byte[] data, Context context) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		// Closing finishes the gzip stream and writes its trailer, so it has to come before
		// toByteArray or the result is cut short.
		out.close();
		return bytes.toByteArray();
	}

	public static byte[] decompress(byte[] data, Context context) throws IOException {
		// The constructor reads the gzip header, so data that is not gzip throws an IOException
		// here.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// Copies in chunks of 4096 bytes until read returns -1 at the end of the stream.
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toByteArray();
	}
}
