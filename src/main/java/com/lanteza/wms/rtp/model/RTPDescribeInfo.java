/*
 * Mutable holder that a packetizer fills with its SDP text, payload type id, timescale and channel
 * count. Until they are set, the values are an empty string, 96, 90000 and 0.
 */
package com.lanteza.wms.rtp.model;

/**
 * What a packetizer puts in the session description of its track.
 */
public class RTPDescribeInfo
{
	private String sdpStr = "";
	private int sdpTypeId = 96;
	private int timescale = 90000;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
