/*
 * Mutable value object for AAC stream parameters, filled by the AACUtils decoders and read back by
 * encodeAACCodecConfig and codecConfigToWaveFormatEX. The setters do no checking, so fields agree
 * only when one decoder sets them together: rateIndex with sampleRate, and channelIndex with
 * channels.
 */
package com.lanteza.wms.media.aac;

/**
 * Parameters of one AAC frame (from its ADTS header) or of an AudioSpecificConfig.
 */
public class AACFrame
{
	/**
	 * Object type as in AudioSpecificConfig, which is the ADTS profile plus one; 2 unless set.
	 */
	private int profileObjectType = 2;
	/**
	 * -1 means no index; encodeAACCodecConfig then derives the index from sampleRate.
	 */
	private int rateIndex = -1;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	/**
	 * Samples per frame: 1024 by default, 960 for a config with frameLengthFlag set, or 1024 times
	 * the raw data block count for ADTS.
	 */
	private int sampleCount = 1024;
	private int size = 0;
	private boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	/**
	 * Size in bytes of the whole ADTS frame, header included (0 for a codec config).
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * ADTS protection_absent: true when the header carries no CRC (7 byte header, 9 otherwise).
	 */
	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	@Override
	public String toString()
	{
		return "" + AACUtils.profileObjectTypeToString(profileObjectType) +
			"" + sampleRate + "" + rateIndex +
			"" + channels + "" + channelIndex +
			"" + sampleCount +
			"" + size;
	}
}
