/*
 * Plain public-field result of H264Utils.decodeSPS, also exposed through the ICodecConfigInfoVideo
 * getters. Width and height are the cropped decoded size. decodeSPS sets displayWidth to width
 * scaled by the sample aspect ratio and displayHeight equal to height. frameRate stays 0.0 when
 * the SPS carries no timing info.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What the first sequence parameter set of an H.264 codec config (avcC) tells.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * 1:1 unless the VUI gives an aspect ratio.
	 */
	public int sarWidth = 1;
	public int sarHeight = 1;
	public double frameRate = 0.0;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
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
		return "" + profileIDC +
			"" + levelIDC +
			"" + width + "" + height +
			"" + displayWidth + "" + displayHeight +
			"" + sarWidth + "" + sarHeight +
			"" + frameRate;
	}
}
