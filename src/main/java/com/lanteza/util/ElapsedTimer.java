/*
 * Measures wall-clock time from construction with System.currentTimeMillis, so a change to the
 * system clock shifts the result and can make it negative.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

	private long startTime = System.currentTimeMillis();

	public ElapsedTimer()
	{
	}

	// milliseconds since the start
	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		// For example, 1500 ms gives 1.5.
		return getTime() / 1000.0;
	}

	// days, hours, minutes and seconds running, in a text hidden like the program's other texts
	public String getTimeString()
	{
		// Whole seconds only, so 1999 ms counts as 1; 90061 s splits into 1 day, 1 hour, 1 minute
		// and 1 second for the arguments below.
		long totalSeconds = getTime() / 1000L;
		return String.format("", totalSeconds / 86400L, (totalSeconds / 3600L) % 24, (totalSeconds / 60L) % 60, totalSeconds % 60);
	}

	// the start as a date string
	public String getDateString()
	{
		return DATE_FORMAT.format(new Date(startTime));
	}
}
