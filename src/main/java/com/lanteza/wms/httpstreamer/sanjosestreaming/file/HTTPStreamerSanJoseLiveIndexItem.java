/*
 * Pairs a rendition's stream name and bitrate with the live index that owns it. The index is fixed
 * by the constructor, while the name and bitrate are set afterwards and stay null and 0 until
 * then.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition (stream name and bitrate) of a live multi-bitrate index.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
