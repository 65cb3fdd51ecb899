package com.tornetia.smartcare.android.t3.helpers;

/**
 * Base64 as android.util.Base64 does it, with the same flags (0 DEFAULT, 2 NO_WRAP, ...).
 */
public class Base64 {

	private Base64() {}

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
