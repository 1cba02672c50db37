package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;

public class TranscoderStreamUtilsTest
{
	static TranscoderNativeVideoFrame frame(int width, int height, byte[] bytes)
	{
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.setWidth(width);
		frame.setHeight(height);
		frame.bytes = bytes;
		return frame;
	}

	/** The pixel conversion itself is run by HTTPTranscoderThumbnailTest; here the frames it refuses (the provider then answers 404). */
	@Test
	public void frameWithoutAWholeImageGivesNoImage()
	{
		// 2x2 needs 4 bytes a pixel
		assertNull(TranscoderStreamUtils.nativeImageToBufferedImage(frame(2, 2, new byte[15])));
		assertNull(TranscoderStreamUtils.nativeImageToBufferedImage(frame(0, 2, new byte[16])));
		assertNull(TranscoderStreamUtils.nativeImageToBufferedImage(frame(2, 2, null)));
	}
}
