/*
 * Shifts a millisecond timestamp between UTC and the device's default time zone by adding or
 * subtracting that zone's offset for the date the timestamp falls on. Both public methods delegate
 * to convertTime and differ only in the direction of the shift.
 */
package com.tornetia.smartcare.android.t3.helpers;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeHelper {

	private TimeHelper() {}

	public static long convertUTCToLocal(long utc) {
		return convertTime(utc, false);
	}

	public static long convertLocalToUTC(long local) {
		return convertTime(local, true);
	}

	private static long convertTime(long ticks, boolean toUtc) {
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance(tz);
		long remaining = ticks;
		cal.set(1970, Calendar.JANUARY, 1, 0, 0, 0);

		// Because "ticks" may be larger than Integer.MAX_VALUE,
		// we have to add it to the date in chunks.
		while (remaining > Integer.MAX_VALUE) {
			cal.add(Calendar.MILLISECOND, Integer.MAX_VALUE);
			remaining -= Integer.MAX_VALUE;
		}
		cal.add(Calendar.MILLISECOND, (int)remaining);

		int time = cal.get(Calendar.MILLISECOND);
		time += cal.get(Calendar.SECOND) * 1000;
		time += cal.get(Calendar.MINUTE) * 60 * 1000;
		time += cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;

		// The offset is asked for with the computed date and time of day, so any daylight-saving
		// shift in force on that date is included.
		int offset = tz.getOffset(cal.get(Calendar.ERA), 
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), 
				cal.get(Calendar.DAY_OF_MONTH), 
				cal.get(Calendar.DAY_OF_WEEK), 
				time);

		Date date = null;

		if(toUtc) {
			// Example: with an offset of 7,200,000 ms, local 10:00 becomes 08:00 UTC, and the
			// other branch does the reverse.
			date = new Date(ticks - offset);
		} else {
			date = new Date(ticks + offset);
		}
		return date.getTime();
	}
}
