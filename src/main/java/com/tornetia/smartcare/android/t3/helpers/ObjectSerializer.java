/*
 * Turns a Serializable object graph into one Base64 line with Java object streams, and back again.
 * Deserialize reports each failure it handles (empty input, bad Base64, an unknown class) as
 * IOException, so callers catch a single type.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to a Base64 string that can be kept in SharedPreferences, and back.
 */
public class ObjectSerializer {

	private ObjectSerializer() {}

	public static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		try {
			out.writeObject(obj);
		} finally {
			// Closing flushes the object stream's buffer into bytes. Reading bytes before this
			// could yield a truncated stream.
			out.close();
		}
		// NO_WRAP matches the flag used in deserialize, so the string contains no line breaks.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * An empty string, text that is not Base64 and an unknown class all throw IOException.
	 */
	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0) {
			throw new IOException("Nothing to deserialize");
		}

		byte[] bytes;
		try {
			// Android's Base64 reports bad input with IllegalArgumentException, which is wrapped
			// here to keep IOException as the single failure type.
			bytes = Base64.decode(str, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a serialized object", e);
		}

		// The constructor reads the stream header at once. Bytes that are not a serialization
		// stream therefore already fail here, with an IOException such as
		// StreamCorruptedException.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown serialized class", e);
		} finally {
			in.close();
		}
	}
}
