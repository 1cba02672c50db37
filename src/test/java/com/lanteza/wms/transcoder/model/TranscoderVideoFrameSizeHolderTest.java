/*
 * Runs TranscoderVideoFrameSizeHolder.calculateActualSize through fit. fit wraps one requested
 * frame size in a session, takes back the holder the session made for it, and returns the
 * resulting size as width x height. The cases cover each fit mode, the crop and source rectangle
 * that narrow the area being fitted, and the rounding of the scaled side up to an even number.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fitting an encoder's frame size to the decoded source, as TranscoderWorkerVideoDecoder does before it adds the encoder buffers. */
public class TranscoderVideoFrameSizeHolderTest
{
	static String fit(int width, int height, int fitMode, int[] crop, int[] srcRect, long srcWidth, long srcHeight)
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(width, height, fitMode, crop, srcRect, TranscoderStream.FOURCC_YV12);
		session.addEncoderFrameSize(frameSize);
		// The session wraps the size in its own holder, so the holder is fetched from index 0 of
		// the one-entry list.
		TranscoderVideoFrameSizeHolder holder = session.getEncoderFrameSizes().get(0);
		holder.calculateActualSize(srcWidth, srcHeight);
		return holder.getActualWidth() + "x" + holder.getActualHeight();
	}

	@Test
	public void fitHeightKeepsTheSourceAspect()
	{
		// Width 0 is filled from the source aspect: 360 * 1920 / 1080 = 640.
		assertEquals("640x360", fit(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, 1920, 1080));
		// 240 * 720 / 404 = 427: sizes are rounded up to even
		assertEquals("428x240", fit(0, 240, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, 720, 404));
	}

	@Test
	public void fitWidthKeepsTheSourceAspect()
	{
		// Height 0 is filled from the source aspect: 640 * 240 / 320 = 480.
		assertEquals("640x480", fit(640, 0, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, null, 320, 240));
	}

	@Test
	public void matchSourceAndFixedModes()
	{
		// MATCHSOURCE ignores the requested 640x360 and takes the source size. LETTERBOX keeps the
		// requested size even for a 4:3 source.
		assertEquals("1280x720", fit(640, 360, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, null, null, 1280, 720));
		assertEquals("640x360", fit(640, 360, TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX, null, null, 1280, 960));
	}

	@Test
	public void cropOrSourceRectangleIsWhatGetsFitted()
	{
		// crop: left, right, top, bottom
		assertEquals("720x360", fit(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, new int[] {0, 0, 60, 60}, null, 1920, 1080));
		// source rectangle: x, y, width, height
		assertEquals("360x360", fit(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, new int[] {100, 0, 400, 400}, 1920, 1080));
		// a crop larger than the source leaves one pixel, not a division by zero
		assertEquals("360x360", fit(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, new int[] {1000, 1000, 540, 540}, null, 1920, 1080));
	}
}
