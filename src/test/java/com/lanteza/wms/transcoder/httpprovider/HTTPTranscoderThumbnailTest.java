package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.lanteza.wms.transcoder.model.TranscoderFrameGrabHolder;
import com.lanteza.wms.transcoder.model.TranscoderFrameGrabRunner;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;

public class HTTPTranscoderThumbnailTest
{
	@Test
	public void grabbedFrameIsServedAsAnImage() throws Exception
	{
		HTTPTranscoderThumbnail provider = new HTTPTranscoderThumbnail();
		HTTPTranscoderThumbnail.GrabResult grabResult = provider.new GrabResult();
		// the format the request asked for
		grabResult.format = "png";

		// the provider asks the source for a frame of the size in the request
		TranscoderStreamSourceVideo videoSource = new TranscoderStream().getSource().getVideo();
		videoSource.grabFrame(grabResult, 2, 1);

		// the scaler takes the pending grab, the native side fills a frame of that size, a runner hands it over
		List<TranscoderFrameGrabHolder> grabs = videoSource.getAndClearPendingFrameGrabs();
		assertEquals(1, grabs.size());
		assertEquals(0, videoSource.getAndClearPendingFrameGrabs().size());
		TranscoderFrameGrabHolder grab = grabs.get(0);
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.setWidth(grab.width);
		frame.setHeight(grab.height);
		frame.timecode = 4000;
		frame.bytes = new byte[] {0x33, 0x22, 0x11, (byte)0xFF, 0, 0, (byte)0xC0, (byte)0xFF};
		new TranscoderFrameGrabRunner(grab, frame).run();

		byte[] served = grabResult.getBytes();
		assertNotNull(served);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(served));
		assertEquals(2, image.getWidth());
		assertEquals(1, image.getHeight());
		assertEquals(0x112233, image.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xC00000, image.getRGB(1, 0) & 0xFFFFFF);
	}
}
