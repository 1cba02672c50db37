/*
 * A value pair of frame file position and first sample number; -1 in either field means unset.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A play position in an MP3 file: the file position of a frame and the number of the first audio sample it holds.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	private long filePos = -1;
	private long sample = -1;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isValid()
	{
		// Only the file position decides validity; the sample may still be -1.
		return filePos >= 0;
	}

	@Override
	public String toString()
	{
		return "{MP3StreamPosition: filePos: " + filePos + " sample: " + sample + "}";
	}
}
