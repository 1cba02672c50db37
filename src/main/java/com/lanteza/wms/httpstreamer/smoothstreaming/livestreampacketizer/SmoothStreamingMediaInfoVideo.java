/*
 * Holds a mutable description of a video stream, covering coded and display size, codec FourCC and
 * codec private bytes. SmoothStreamingFragments keeps the latest non-null one per track. It has no
 * locking or validation.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * Video description of a stream for the manifest (StreamIndex/QualityLevel attributes).
 */
public class SmoothStreamingMediaInfoVideo
{
	/**
	 * Numeric fields default to 0, meaning not yet known.
	 */
	private int videoBitrate = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * The display size is kept separately from the coded width and height, so the two may differ.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	private String videoFourCC = null;
	/**
	 * Held by reference: neither the setter nor the getter copies the array.
	 */
	private byte[] videoCodecPrivateData = null;
	private long videoTrackDuration = 0;

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	/**
	 * Returns the stored array itself, so changes by a caller change this description.
	 */
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
}
