/*
 * Turns any Serializable object graph into a byte array using Java's built-in object streams, and
 * reads such an array back into an object. The two methods are inverses of each other.
 */
package com.milefen.transport.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Standard Java serialization to and from bytes.
 */
public class Convertor {

	public static byte[] stdSerialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes the object stream's internal block buffer into the byte stream; reading
		// the array before this could miss the tail.
		out.close();
		return bytes.toByteArray();
	}

	public static Object stdDeserialize(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			// The stream is closed in finally, so it is released even when readObject throws.
			in.close();
		}
	}
}
