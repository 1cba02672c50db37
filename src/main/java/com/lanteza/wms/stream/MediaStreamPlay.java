/*
 * Base for stream players that keeps, for subclasses, the stream being played, the stream map
 * passed to init, the buffer time and the live repeating settings.
 */
package com.lanteza.wms.stream;

public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		// The stream argument becomes parent, which getParent returns, while the map argument
		// named parent is stored as streams.
		this.parent = stream;
		this.streams = parent;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
}
