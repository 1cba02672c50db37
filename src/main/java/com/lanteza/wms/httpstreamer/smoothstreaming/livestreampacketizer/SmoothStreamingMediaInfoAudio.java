/*
 * Holds a mutable description of an audio stream. Fragments carry one, and
 * SmoothStreamingFragments keeps the latest non-null one for its track. It has no locking or
 * validation, so values are whatever the caller last set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * Audio description of a stream for the manifest (QualityLevel attributes).
 */
public class SmoothStreamingMediaInfoAudio
{
	/**
	 * Numeric fields default to 0 and string fields to null, meaning not yet known.
	 */
	private int audioBitrate = 0;
	private int audioSamplingRate = 0;
	private int audioChannels = 0;
	/**
	 * Defaults to 16, unlike the other numeric fields, so callers that never set it still get a
	 * nonzero sample size.
	 */
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 0;
	private String audioFourCC = null;
	private String audioTag = null;
	/**
	 * The byte array is held by reference: setAudioWaveFormatEx does not copy it, and the getter
	 * returns the same array. Changes made by a caller show up here.
	 */
	private byte[] audioWaveFormatEx = null;
	private long audioTrackDuration = 0;

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	/**
	 * Passing null clears the stored format bytes.
	 */
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
}
