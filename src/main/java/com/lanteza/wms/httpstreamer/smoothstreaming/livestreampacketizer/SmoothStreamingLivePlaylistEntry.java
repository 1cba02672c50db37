/*
 * Holds one rendition of a live playlist: its position, bitrate key, playlist bitrate, stream name
 * and extension, and separate audio and video bitrates. It is a plain holder with no locking; the
 * owning playlist sets the index and bitrate.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One rendition of a live multi-bitrate playlist.
 */
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * Position in the owning playlist's order. put and remapBitrates overwrite it, so a value set
	 * by hand does not survive them.
	 */
	private int index = 0;
	/**
	 * The key under which the playlist stores this entry. Changing it here does not re-key the
	 * playlist's map; remapBitrates does both.
	 */
	private String bitrate = null;
	/**
	 * A string kept apart from the bitrate key; remapBitrates does not change it.
	 */
	private String playlistBitrate = null;
	/**
	 * Read by the playlist's getStreamNames; a null name leaves this entry out of that list.
	 */
	private String streamName = null;
	private String streamExt = null;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	// nothing reads it
	public void setBitrateNum(int bitrateNum)
	{
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	// nothing reads it
	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	// nothing reads it
	public void setEntryType(int entryType)
	{
	}
}
