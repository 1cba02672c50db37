/*
 * Limits for one write pass that a reader consults per packet; reset restores the defaults except
 * chunkSize, which keeps its value across passes.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one write pass: the timecode to stop at (0: no limit), the
 * video frame types to send (bit 0 key frames, bit 1 inter frames, bit 2 disposable frames; 7
 * sends all), whether audio is filtered or skipped, and the chunk size of the output.
 */
public class PlaylistWriteControl
{
	private long maxTC = 0;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	public boolean testVideoFrame(int firstByte)
	{
		// The frame type is bits 4 and 5 of firstByte: 0x27 gives (0x20 >> 4) = 2.
		int frameType = (firstByte & 0x30) >> 4;
		// Type 0 is never tested against the filter, so it always passes.
		if (frameType <= 0)
			return true;
		// Type n tests bit n-1 of the filter: type 2 with filter 1 fails, with filter 3 passes.
		return (videoFilter & (0x1 << (frameType - 1))) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
