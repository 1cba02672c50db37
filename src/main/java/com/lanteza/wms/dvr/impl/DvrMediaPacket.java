/*
 * Pairs a smooth streaming media packet, supplied at construction, with a separately settable
 * timecode90 value.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

public class DvrMediaPacket
{
	SmoothStreamingMediaPacket smoothPacket;
	/**
	 * Starts at 0 and changes only through setTimecode90; it is not derived from the wrapped
	 * packet's own timecode.
	 */
	private long timecode90 = 0;
	
	public DvrMediaPacket(SmoothStreamingMediaPacket packet)
	{
		this.smoothPacket = packet;
	}
	

	/**
	 * @return the timecode90
	 */
	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * @param timecode90 the timecode90 to set
	 */
	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
	
	/**
	 * @return the smoothPacket
	 */
	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothPacket;
	}

}
