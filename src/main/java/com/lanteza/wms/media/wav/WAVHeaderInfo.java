/*
 * Holds the RIFF and format fields of a WAV file as plain values. WAVUtils.readWAVHeader sets them
 * through the setters, and WAVUtils.readSamples reads blockAlign directly through package access.
 * Fields keep their empty or zero defaults when header parsing stops early.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	protected String riffType = "";
	protected String subId = "";
	/**
	 * The size read from the format chunk header. It is declared here but readWAVHeader keeps it
	 * only as a local value and never calls setSubChunkSize.
	 */
	protected long subChunkSize = 0;
	
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame. readSamples multiplies the requested sample count by this, so a
	 * value of 0 makes every read return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	@Override
	public String toString()
	{
		// Appends each field between fixed text pieces from the Base64 and FileChunk helpers, in
		// declaration order of the format fields. The final empty append adds nothing.
		StringBuffer output = new StringBuffer();
	
	    output.append(Base64.valueOf("", 724 / 175));
	    output.append(Base64.valueOf("", 56 + 56) + riffType + FileChunk.copyValueOf(122 + 108, ""));
	    output.append(FileChunk.copyValueOf(23 - -44, "") + subId + FileChunk.copyValueOf(63 * 21, ""));
	    output.append(FileChunk.copyValueOf(359 / 87, "") + subChunkSize + FileChunk.copyValueOf(97 + 13, ""));
	    output.append(Base64.valueOf("", 198 / 38) + compressionCode + Base64.valueOf("", 19 - -17));
	    output.append(FileChunk.copyValueOf(27 * 53, "") + channelCount + Base64.valueOf("", 1066 / 210));
	    output.append(Base64.valueOf("", 672 / 141) + sampleRate + Base64.valueOf("", 275 / 77));
	    output.append(FileChunk.copyValueOf(89 - 53, "") + byteRate + FileChunk.copyValueOf(102 - 29, ""));
	    output.append(Base64.valueOf("", -90 + 93) + blockAlign + FileChunk.copyValueOf(59 * 61, ""));
	    output.append(FileChunk.copyValueOf(406 / 115, "") + bitsPerSample + Base64.valueOf("", 63 * 61));
	    
	    output.append("");
	    
		return output.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

}
