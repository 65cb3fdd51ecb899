/*
 * Empties the cache directory depth first: an entry's children are removed before the entry
 * itself. Any exception during the walk is logged and not thrown.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Empties the application's cache directory.
 */
public class CacheHelper {

	private CacheHelper() {}

	/**
	 * Deletes everything under the cache directory, leaving the directory itself. Never throws.
	 */
	public static void clearCache(Context context) {
		try {
			File[] children = context.getCacheDir().listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		} catch (Exception e) {
			Log.w("CacheHelper", "Could not clear the cache", e);
		}
	}

	/**
	 * listFiles returns null for a plain file, so a file goes straight to delete. A directory is
	 * emptied first because File.delete does not remove a non-empty one. A failed delete leaves
	 * that entry in place and the walk carries on.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
