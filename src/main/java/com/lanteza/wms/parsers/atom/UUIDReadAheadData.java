/*
 * Holds parallel arrays of start times and durations, one pair for each read-ahead record.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long startTimes[] = null;
	public long durations[] = null;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String ret = FileChunk.copyValueOf(57 * 5, "");
		
		// Reads durations at each index of startTimes, so both arrays must be the same length.
		for(int i=0;i<startTimes.length;i++)
		{
			ret += String.format(Base64.valueOf("", -21 - -51), startTimes[i], durations[i]);
		}
		
		return ret;
	}
}
