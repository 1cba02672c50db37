/*
 * Constructed with only its start time. Code that learns the end must write the public endTimecode
 * field itself.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * Time range of one fragment of a file, 100 ns units; endTimecode is -1 while not known.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode)
	{
		this.timecode = timecode;
	}
}
