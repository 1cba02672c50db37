/*
 * Holds one immutable data item: a timecode, its text, and whether that text is emitted as CDATA,
 * all fixed by the constructor.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One data item of a data track: its time and text, written as CDATA or as plain text.
 */
public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	private boolean cdata = false;

	public SmoothStreamingDataTrackData(long timecode, String dataStr, boolean cdata)
	{
		this.timecode = timecode;
		this.dataStr = dataStr;
		this.cdata = cdata;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public boolean isCDATA()
	{
		return cdata;
	}
}
