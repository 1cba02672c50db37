/*
 * Holds a requested video frame size together with the output width and height worked out for it
 * and a frame index. The constructor seeds the actual size from the requested width and height.
 * calculateActualSize later replaces it using the source dimensions, the crop or source rectangle,
 * and the fit mode, then rounds both values up to even numbers. toString renders the index, the
 * requested and actual sizes, the fit mode and the fourcc for logging.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	/**
	 * The requested size that the actual values are derived from; calculateActualSize and toString
	 * both read its crop, source rectangle, fit mode and fourcc.
	 */
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; nothing in this class assigns it otherwise.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	
	/**
	 * frameSize is dereferenced at once, so it must not be null.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
	{
		this.videoFrameSize = frameSize;
		this.actualWidth = frameSize.width;
		this.actualHeight = frameSize.height;
	}
	
	@Override
	public String toString()
	{
		// For a null videoFrameSize, the requested-size and fit-mode parts get a fixed placeholder
		// instead of the values.
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.valueOf("", 1113 / 162));
		buff.append(Base64.valueOf("", 63 * 51) + frameIndex + Base64.valueOf("", 85 + 23));
		buff.append(FileChunk.copyValueOf(125 + 87, "") + ((videoFrameSize == null) ? FileChunk.copyValueOf(-12 - 46, "") : (videoFrameSize.width + "" + videoFrameSize.height)) + FileChunk.copyValueOf(23 - -12, ""));
		buff.append(Base64.valueOf("", 64 + 83) + actualWidth + "" + actualHeight + Base64.valueOf("", -41 - 7));
		buff.append(FileChunk.copyValueOf(-58 - -16, "") + ((videoFrameSize == null) ? Base64.valueOf("", -48 - -63) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.valueOf("", 35 * 55));
		buff.append(FileChunk.copyValueOf(25 * 63, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		buff.append("");
		return buff.toString();
	}
	
	/**
	 * Example: source 640x480, crop {10,10,0,0}, fit mode 3, requested height 360: the width
	 * becomes 620, actualWidth = 360*620/480 = 465, rounded to 466; actualHeight keeps its
	 * previous value.
	 */
	public void calculateActualSize(long srcWith, long srcHeight)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();

		// A crop takes precedence over srcRect. Clamping to 1 keeps the divisions below from
		// dividing by zero. With neither set, a zero source dimension throws ArithmeticException
		// in mode 3 or 2.
		if (crop != null)
		{
			srcWith = srcWith - crop[0] - crop[1];
			srcHeight = srcHeight - crop[2] - crop[3];
			if (srcWith <= 0)
				srcWith = 1;
			if(srcHeight <= 0)
				srcHeight = 1;
		}
		else if (srcRect != null)
		{
			srcWith = srcRect[2];
			srcHeight = srcRect[3];
			if (srcWith <= 0)
				srcWith = 1;
			if(srcHeight <= 0)
				srcHeight = 1;
		}

		// Mode 3 changes only the width and mode 2 only the height, so the other dimension keeps
		// whatever it held before. Modes other than 6, 3 and 2 leave both values untouched.
		switch (videoFrameSize.fitMode)
		{
		case 6:
			actualWidth = srcWith;
			actualHeight = srcHeight;
			break;
		case 3:
			actualWidth = (videoFrameSize.height * srcWith) / srcHeight;
			break;
		case 2:
			actualHeight = (videoFrameSize.width * srcHeight) / srcWith;
			break;
		}
		
		// rounds the width and height up to multiple of 2
		int multipleOf=2;
		// Integer division drops the odd bit and the remainder test adds 2 back, so 465 becomes
		// 466 and 464 stays 464; since Java's % keeps the sign, -1 becomes 0.
		actualWidth=(actualWidth/multipleOf*multipleOf+(actualWidth%multipleOf>0?multipleOf:0));
		actualHeight=(actualHeight/multipleOf*multipleOf+(actualHeight%multipleOf>0?multipleOf:0));
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}
	public long getFrameIndex()
	{
		return frameIndex;
	}
	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}
	public long getActualWidth()
	{
		return actualWidth;
	}
	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}
	public long getActualHeight()
	{
		return actualHeight;
	}
	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
}
