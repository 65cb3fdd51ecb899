/*
 * Records System.nanoTime when startNew creates it and reports the whole milliseconds since then.
 */
package com.tornetia.smartcare.android.t3.helpers;

/**
 * Measures elapsed time in milliseconds from the moment it is started.
 */
public class Stopwatch {

	private final long startNanos;

	private Stopwatch() {
		startNanos = System.nanoTime();
	}

	public static Stopwatch startNew() {
		return new Stopwatch();
	}

	public long getElapsedTime() {
		// Integer division truncates: 1,999,999 ns reads as 1 ms. nanoTime is monotonic, so
		// changes to the wall clock do not affect the result.
		return (System.nanoTime() - startNanos) / 1000000L;
	}
}
