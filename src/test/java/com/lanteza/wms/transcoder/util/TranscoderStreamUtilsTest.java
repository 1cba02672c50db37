package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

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

	/** A grabbed frame (blue, green, red, alpha a pixel) becomes the image the thumbnail provider serves; one short of a whole image gives none (the provider then answers 404). */
	@Test
	public void grabbedFrameBecomesAnImageOnlyWhenWhole()
	{
		BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(frame(2, 1, new byte[] {0x33, 0x22, 0x11, (byte)0xFF, 0, 0, (byte)0xC0, (byte)0xFF}));
		assertEquals(2, image.getWidth());
		assertEquals(1, image.getHeight());
		assertEquals(0x112233, image.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xC00000, image.getRGB(1, 0) & 0xFFFFFF);

		// 2x2 needs 16 bytes
		assertNull(TranscoderStreamUtils.nativeImageToBufferedImage(frame(2, 2, new byte[15])));
	}

	/** An overlay element that gives no alignment is still handed to the provider, under its index. */
	@Test
	public void overlayWithoutAlignmentIsAdded() throws Exception
	{
		final Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		ITranscoderOverlayProvider provider = new ITranscoderOverlayProvider()
		{
			public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame)
			{
				overlays.put(overlayIndex, overlayFrame);
			}
		};
		TranscoderStreamUtils.loadConfigOverlay(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay"), provider);

		assertEquals(Set.of(0), overlays.keySet());
	}
}
