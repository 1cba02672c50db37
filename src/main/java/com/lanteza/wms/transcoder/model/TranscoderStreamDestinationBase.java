/*
 * Holds the encoding settings shared by a transcoder stream destination: codec, implementation,
 * bitrate as a number and as text, sample rate, GPU id and a stop-logging flag, plus the
 * destination they belong to. Subclasses set destination in their constructors and may override
 * init, which does nothing here.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBase
{
	/**
	 * -1 means no codec is chosen, and isPassTrough relies on this, so a new object counts as
	 * pass-through until setCodec stores another value.
	 */
	protected int codec = -1;
	protected int implementation = 0;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected TranscoderStreamDestination destination = null;
	protected int gpuid = -1;
	private boolean logStop = false;

	public TranscoderStreamDestinationBase()
	{
		super();
	}

	public void init(TranscoderStreamDestination destination)
	{
	}

	public boolean isPassTrough()
	{
		boolean ret = codec == -1 ? true : false;
		return ret;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
