/*
 * Wraps one Gson instance configured once, so serialize and deserialize share the same date format
 * and escaping and read back each other's output.
 */
package com.tornetia.smartcare.android.t3.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Converts the models to and from JSON. Keys are the field names exactly, static and transient
 * fields are left out, UUIDs are strings and dates carry milliseconds and time zone, so they
 * come back unchanged. Malformed JSON throws com.google.gson.JsonSyntaxException.
 */
public class JavaScriptSerializer {

	/**
	 * SSS keeps milliseconds, and Z writes a numeric zone offset such as +0100.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private final Gson gson = new GsonBuilder()
			.setDateFormat(DATE_FORMAT)
			.disableHtmlEscaping()
			.create();

	public String serialize(Object obj) {
		return gson.toJson(obj);
	}

	public <T> T deserialize(Class<T> klass, String json) {
		return gson.fromJson(json, klass);
	}
}
