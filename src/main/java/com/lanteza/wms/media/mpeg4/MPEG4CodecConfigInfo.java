/*
 * Plain holder filled by MPEG4Utils.decodeConfigBytes; its fields are public, and the getters give
 * the generic video view of them.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What the visual object sequence and video object layer headers of an MPEG-4 Part 2 config tell.
 */
public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profile = 0;
	public int level = 0;
	public int objectType = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Set from the frame size, with width scaled by the pixel aspect ratio when that is not
	 * square.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * Stays 1:1 unless the VOL gives another pixel aspect ratio.
	 */
	public int parWidth = 1;
	public int parHeight = 1;
	/**
	 * Stays 0.0 unless the VOL declares a fixed VOP rate.
	 */
	public double frameRate = 0.0;

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public String toString()
	{
		return "{MPEG4CodecConfigInfo: profile: " + profile + " level: " + level +
			" objectType: " + objectType +
			" frame: " + frameWidth + "x" + frameHeight +
			" display: " + displayWidth + "x" + displayHeight +
			" par: " + parWidth + ":" + parHeight +
			" frameRate: " + frameRate + "}";
	}
}
