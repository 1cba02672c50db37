/*
 * Loads overlay images through TranscoderVideoOverlayFrame.loadImage and inspects the
 * TranscoderNativeVideoFrame it produces. A relative image path is resolved under the application
 * instance's stream storage directory, supplied here by a proxy that answers only
 * getStreamStorageDir; an absolute path works with no instance at all. Pixels come out four bytes
 * each in blue, green, red, alpha order, with alpha scaled by the opacity. The image is resized
 * when a width and height are set, position and alignment are copied onto the frame, and a missing
 * file leaves a frame that is not whole.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;

/** An overlay image read into the native frame the scaler hands to the decoder buffer. */
public class TranscoderVideoOverlayFrameTest
{
	/**
	 * Each test gets a fresh folder, removed afterwards, to serve as the content directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static IApplicationInstance appInstance(final File contentDir)
	{
		return (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Every other method answers null, so only this path reaches the overlay from the
				// instance.
				return method.getName().equals("getStreamStorageDir") ? contentDir.getPath() : null;
			}
		});
	}

	@Test
	public void imageUnderTheContentFolderBecomesBlueGreenRedAlphaWithOpacity() throws Exception
	{
		BufferedImage logo = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		logo.setRGB(0, 0, 0xFF102030);
		// One opaque pixel and one half-transparent white pixel, so the opacity scaling shows on
		// both.
		logo.setRGB(1, 0, 0x80FFFFFF);
		ImageIO.write(logo, "png", folder.newFile("logo.png"));

		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		overlay.setImagePath("logo.png");
		// Opacity 50 halves alpha: 0xFF becomes 127 and 0x80 (128) becomes 64.
		overlay.setOpacity(50);
		// The path is relative, so the file is found only through the folder the proxy returns.
		overlay.loadImage(appInstance(folder.getRoot()));

		TranscoderNativeVideoFrame frame = overlay.getVideoFrame();
		assertTrue(frame.hasWholeImage());
		assertEquals(2, frame.width);
		assertEquals(1, frame.height);
		// 0xFF102030 comes out as 0x30, 0x20, 0x10 in blue, green, red order, followed by alpha.
		assertArrayEquals(new byte[] {0x30, 0x20, 0x10, 127, (byte)0xFF, (byte)0xFF, (byte)0xFF, 64}, frame.bytes);
	}

	@Test
	public void imageIsScaledToTheOverlaySize() throws Exception
	{
		BufferedImage logo = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		File file = folder.newFile("big.png");
		ImageIO.write(logo, "png", file);

		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		overlay.setImagePath(file.getAbsolutePath());
		overlay.setWidth(2);
		overlay.setHeight(3);
		// An absolute path needs no application instance, so null is passed.
		overlay.loadImage(null);
		assertEquals(2, overlay.getVideoFrame().width);
		assertEquals(3, overlay.getVideoFrame().height);
		// 2 x 3 pixels at four bytes each make 24 bytes.
		assertEquals(24, overlay.getVideoFrame().bytes.length);
	}

	@Test
	public void positionGoesWithTheFrameTheNativeSideDraws() throws Exception
	{
		File file = folder.newFile("corner.png");
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", file);

		// set as TranscoderStreamUtils.loadConfigOverlay sets them
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		overlay.setImagePath(file.getAbsolutePath());
		overlay.setX(12);
		overlay.setY(34);
		// The alignment flags are combined with OR and copied unchanged onto the frame.
		overlay.setAlign(4 | 0x20);
		overlay.loadImage(null);

		TranscoderNativeVideoFrame frame = overlay.getVideoFrame();
		assertEquals(12, frame.x);
		assertEquals(34, frame.y);
		assertEquals(4 | 0x20, frame.align);
	}

	@Test
	public void missingImageLeavesAnEmptyFrameTheEncoderSkips()
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		overlay.setImagePath("none.png");
		// none.png is not in the folder. loadImage returns without throwing and leaves the frame
		// incomplete.
		overlay.loadImage(appInstance(folder.getRoot()));
		// TranscoderWorkerVideoEncoder asks getVideoFrame().hasWholeImage() before handing the overlay to the native encoder
		assertFalse(overlay.getVideoFrame().hasWholeImage());
	}
}
