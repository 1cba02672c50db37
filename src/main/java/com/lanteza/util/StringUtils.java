/*
 * Null-tolerant string helpers that treat null as empty, plus a formatter for spans of
 * milliseconds.
 */
package com.lanteza.util;

public class StringUtils
{
	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	public static int length(String value)
	{
		return value == null ? 0 : value.length();
	}

	public static String valueOf(String value)
	{
		return value == null ? "" : value;
	}

	// a span of milliseconds as [Nd ]HH:MM:SS
	public static String stampToString(long millis)
	{
		// The sub-second remainder is dropped: 90061000 ms gives 90061 s, which is 1 day, 1 hour,
		// 1 minute and 1 second and prints as 1d 01:01:01.
		long totalSeconds = millis / 1000L;
		long days = totalSeconds / 86400L;
		long hours = (totalSeconds / 3600L) % 24;
		long minutes = (totalSeconds / 60L) % 60;
		long seconds = totalSeconds % 60;
		String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		return days > 0 ? days + "d " + time : time;
	}
}
