/*
 * Counts the packets of one write pass by type and records its first and last timecodes, whether
 * it reached the end and a total size; reset returns everything to the empty-pass values.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader wrote in one write pass.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	/**
	 * -1 in both timecodes means no timecode was recorded since the last reset.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private boolean hitEnd = false;
	private int totalSize = 0;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		hitEnd = false;
		totalSize = 0;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first timecode of a pass comes from the first setLastTC after reset: 500 then 540
		// give first 500, last 540.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
