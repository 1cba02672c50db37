/*
 * Carries a frame's size, pixel bytes and timecode between Java and the native transcoder, plus
 * placement fields that only matter when the frame is an overlay.
 */
package com.lanteza.wms.transcoder.model;

// A video frame exchanged with the native transcoder: 4 bytes a pixel (blue, green, red, alpha)
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	public long timecode = 0;
	// an overlay's place on the video the native side draws it on: offset and alignment bits
	public int x = 0;
	public int y = 0;
	public int align = 0;

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getTimecode()
	{
		return timecode;
	}

	// true when the frame holds a whole image
	public boolean hasWholeImage()
	{
		// Needs width * height * 4 bytes, e.g. 2x2 needs at least 16; a longer array also counts
		// as whole.
		return width > 0 && height > 0 && bytes != null && bytes.length >= ((width * height) << 2);
	}
}
