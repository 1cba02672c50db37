/*
 * Pairs one synchronized text string with its timecode; ID3V2FrameSynchronizedText writes the
 * value and then the timecode as 4 bytes, and creates these objects while parsing a body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2FrameSynchronizedTextDescriptor
{
	/**
	 * Serialized into 4 bytes, so values needing more than 32 bits do not survive a write and
	 * read.
	 */
	private long timecode = 0;
	private String value = null;
	
	public ID3V2FrameSynchronizedTextDescriptor()
	{
	}
	
	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode=timecode;
		this.value=value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode=timecode;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value=value;
	}

}
