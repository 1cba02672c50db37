/*
 * Carries the outcome of a seek within a playlist: the timecode asked for, the timecode and stream
 * position found, and separately the video timecode and video position.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * Stays zero until setResultVideoTimecode is called, just as the video position below stays
	 * null until its setter runs.
	 */
	private long resultVideoTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int seekType = 0;
	private int seekFlags = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * Sets the main outcome in one call; the video timecode and video position are not touched
	 * here and keep their earlier values.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int seekType, int seekFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.seekType = seekType;
		this.seekFlags = seekFlags;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public int getSeekType()
	{
		return seekType;
	}
}
