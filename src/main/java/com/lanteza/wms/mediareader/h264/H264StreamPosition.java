/*
 * Immutable play position of the three tracks, exchanged with the stream layer through
 * IMediaReaderStreamPosition.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A play position in an MP4 file: the current sample of the audio, video and data tracks (-1: none).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	/**
	 * Leaves every track at -1, which isValid rejects.
	 */
	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public boolean isValid()
	{
		// Valid when at least one track has a sample: (-1, 0, -1) is valid, all -1 is not.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	@Override
	public String toString()
	{
		return "{H264StreamPosition: audio: " + audioSample + " video: " + videoSample + " data: " + dataSample + "}";
	}
}
