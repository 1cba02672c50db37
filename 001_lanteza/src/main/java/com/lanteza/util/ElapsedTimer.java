package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("EEE, dd MMM yyyy HH:mm:ss Z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

	private long startTime = System.currentTimeMillis();

	public ElapsedTimer()
	{
	}

	public void reset()
	{
		startTime = System.currentTimeMillis();
	}

	public long getStartTime()
	{
		return startTime;
	}

	// milliseconds since the start
	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		long totalSeconds = getTime() / 1000L;
		long days = totalSeconds / 86400L;
		long hours = (totalSeconds / 3600L) % 24;
		long minutes = (totalSeconds / 60L) % 60;
		long seconds = totalSeconds % 60;

		StringBuilder ret = new StringBuilder();
		if (days > 0)
			ret.append(days + (days == 1 ? " day " : " days "));
		if (days > 0 || hours > 0)
			ret.append(hours + (hours == 1 ? " hour " : " hours "));
		if (days > 0 || hours > 0 || minutes > 0)
			ret.append(minutes + (minutes == 1 ? " minute " : " minutes "));
		ret.append(seconds + (seconds == 1 ? " second" : " seconds"));
		return ret.toString();
	}

	// the start as a date string
	public String getDateString()
	{
		return DATE_FORMAT.format(new Date(startTime));
	}
}
