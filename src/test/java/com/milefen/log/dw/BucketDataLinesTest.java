package com.milefen.log.dw;

import static org.junit.Assert.assertEquals;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class BucketDataLinesTest {

	private static BucketDataLines sample() {
		BucketDataLines data = new BucketDataLines();
		data.key = "BK:1 0-99";
		for (Line line : DWLineStoreImplTest.lines(1, 1, 5)) data.add(line);
		data.add(new Line(1, 7, 7000L, "gap line \u00e9"));
		data.add(new Line(1, 8, 8000L, StringUtils.repeat("x", 40000)));
		return data;
	}

	/**
	 * Compares the summary strings, then every line by number for key, time and content.
	 */
	private static void assertSame(BucketDataLines expected, BucketDataLines actual) {
		assertEquals(expected.toString(), actual.toString());
		for (Line line : expected.lines) {
			Line read = actual.get(line.number());
			assertEquals(line.key, read.key);
			assertEquals(line.time, read.time);
			assertEquals(line.content, read.content);
		}
	}

	@Test
	public void roundTripsThroughKryo() {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(false);
		// The buffer starts at 1024 bytes with no maximum (-1), so it can grow to hold the
		// 40000-character line.
		Output output = new Output(1024, -1);
		kryo.writeObject(output, sample());
		BucketDataLines read = kryo.readObject(new Input(output.toBytes()), BucketDataLines.class);
		assertSame(sample(), read);
	}

	@Test
	public void roundTripsThroughTheProxyCompressedAndPlain() throws Exception {
		assertSame(sample(), BucketedDataLinesProxy.decompress(BucketedDataLinesProxy.compress(sample())));
		assertSame(sample(), BucketedDataLinesProxy.deserialise(BucketedDataLinesProxy.serialize(sample())));
		BucketedDataLinesProxy proxy = new BucketedDataLinesProxy();
		proxy.initializeProxy(sample());
		assertSame(sample(), proxy.convertProxy());
	}

	@Test
	public void putsAnOutOfOrderLineInItsPlace() {
		BucketDataLines data = new BucketDataLines();
		for (Line line : DWLineStoreImplTest.lines(1, 1, 99)) if (line.number() != 60) data.add(line);
		data.add(new Line(1, 60, 60000L, "late"));
		for (Line line : DWLineStoreImplTest.lines(1, 61, 99)) assertEquals(false, data.add(line));
		assertEquals(99, data.lines.size());
		assertEquals("late", data.get(60).content);
		assertEquals("INFO line 61", data.searchForLine(61, data.lines).content);
	}
}
