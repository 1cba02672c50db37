/*
 * Holds one event of a live fragment packetizer. Which fields matter depends on repeaterType.
 * SmoothStreamingRepeaterList numbers each event on add and reads fragmentId, startTime and
 * endTime when trimming. The fields are mutable with no locking.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One event of a live fragment packetizer for repeater edges:
 * repeater type 1 fragment start, 2 sample, 3 fragment header, 4 fragment end, 5 reset.
 */
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATERTYPE_START = 1;
	public static final int REPEATERTYPE_DATA = 2;
	public static final int REPEATERTYPE_HEADER = 3;
	public static final int REPEATERTYPE_END = 4;
	public static final int REPEATERTYPE_RESET = 5;

	/**
	 * -1 until the holder is added to a SmoothStreamingRepeaterList, which overwrites it with the
	 * next number.
	 */
	private long sequence = -1;
	/**
	 * Groups all events of one fragment. Trimming looks for the end event and then the start event
	 * carrying this id.
	 */
	private long fragmentId = -1;
	/**
	 * Track type, as on the list that owns the event.
	 */
	private int type = 0;
	/**
	 * One of the REPEATERTYPE constants; trim acts only on end and start events.
	 */
	private int repeaterType = 0;
	/**
	 * trim reads startTime and endTime only from end events, where they give the fragment's span
	 * in 100 ns units.
	 */
	private long startTime = -1;
	private long endTime = -1;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	/**
	 * Null unless the producer attached a description to this event.
	 */
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
