/*
 * Holds a start time and a duration; the constructor takes the duration first, while toString
 * passes the start time first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration = 0;
	public long startTime = 0;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(Base64.valueOf("", 37 - -59), startTime,duration);
	}
}
