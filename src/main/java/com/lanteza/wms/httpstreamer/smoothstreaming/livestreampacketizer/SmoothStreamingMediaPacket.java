/*
 * Holds one sample of a fragment together with its timing, frame type and bytes. isKeyFrame
 * derives key-frame status from the type and frame type, and getSize reports the size of the
 * fragment list. It has no locking.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * One media sample of a fragment: type (8 audio, 9 video, 18 data), time in 100 ns units,
 * composition time offset, frame type and the sample bytes.
 */
public class SmoothStreamingMediaPacket
{
	private int type = 0;
	private long timecode = 0;
	/**
	 * Composition time offset, kept apart from timecode and stored as an int.
	 */
	private int ctts = 0;
	private int frameType = 0;
	/**
	 * Starts as an empty list, so getSize is 0 before data is added.
	 */
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public boolean isKeyFrame()
	{
		// Every non-video packet counts as a key frame; a video packet counts only when frameType
		// is 1.
		return type != 9 || frameType == 1;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		// setFragmentList may store null, so null is treated as size 0.
		return fragmentList == null ? 0 : fragmentList.size();
	}
}
