/*
 * Compares a span in milliseconds against whole days. For example, last 0, now 172800000 and
 * limitDays 2 gives true.
 */
package com.obtatec.preinstallation.utils;

public class TimeUtils {
	private static final long DAY_MS = 24 * 60 * 60 * 1000L;

	/**
	 * @return whether limitDays days have passed from last to now
	 */
	public static boolean isExceedLimitDay(long last, long now, int limitDays) {
		return now - last >= limitDays * DAY_MS;
	}
}
