/*
 * Describes one image overlay (path, opacity, position, size, alignment, enabled flag) and turns
 * its image into a native frame with bytes in blue, green, red, alpha order. loadImage reads and
 * scales the image only when the path differs from the last successful load. getVideoFrame then
 * stamps the current position and alignment onto that frame. The scaler worker calls loadImage and
 * then getVideoFrame, and passes the frame to native code only if it holds a whole image.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	private int opacity = 100;
	private int x = 0;
	private int y = 0;
	/**
	 * A width or height of -1 (or any value of 0 or less) makes loadImage use the image's own
	 * size.
	 */
	private int width = -1;
	private int height = -1;
	private int align = 0;
	// empty (hasWholeImage() false) until an image is loaded: the encoder asks it before it hands an overlay on
	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	/**
	 * Path of the last successful load; loading is skipped while imagePath equals it, so changing
	 * only the opacity or size does not reload.
	 */
	private String loadedPath = null;

	// reads the image (relative paths under the application instance's content folder) into a native frame
	public void loadImage(IApplicationInstance appInstance)
	{
		// With a null path there is nothing to load, and any earlier frame stays.
		if (imagePath == null || imagePath.equals(loadedPath))
			return;

		try
		{
			File file = new File(imagePath);
			if (!file.isAbsolute())
				file = new File(appInstance.getStreamStorageDir(), imagePath);

			BufferedImage image = ImageIO.read(file);
			// ImageIO.read returns null when no registered reader handles the file; the old frame
			// stays and loadedPath is not set, so the next call tries again.
			if (image == null)
				return;

			int frameWidth = width > 0 ? width : image.getWidth();
			int frameHeight = height > 0 ? height : image.getHeight();
			// Drawing into an ARGB image of the target size both scales the image and normalises
			// its format, so getRGB below always yields ARGB values.
			BufferedImage scaled = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = scaled.createGraphics();
			graphics.drawImage(image, 0, 0, frameWidth, frameHeight, null);
			graphics.dispose();

			// Opacity is clamped to 0..100, so 150 acts as 100 and -5 acts as 0.
			int alphaScale = Math.max(0, Math.min(100, opacity));
			// Four bytes per pixel, rows top to bottom, e.g. 100x50 gives 20000 bytes.
			byte[] bytes = new byte[(frameWidth * frameHeight) << 2];
			int pos = 0;
			for (int row = 0; row < frameHeight; row++)
			{
				for (int col = 0; col < frameWidth; col++)
				{
					int argb = scaled.getRGB(col, row);
					bytes[pos++] = (byte)(argb & 0xFF);
					bytes[pos++] = (byte)((argb >> 8) & 0xFF);
					bytes[pos++] = (byte)((argb >> 16) & 0xFF);
					// The source alpha is scaled by opacity with integer division: alpha 255 at
					// opacity 50 gives 255*50/100 = 127.
					bytes[pos++] = (byte)((((argb >>> 24) & 0xFF) * alphaScale) / 100);
				}
			}

			TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
			frame.setWidth(frameWidth);
			frame.setHeight(frameHeight);
			frame.bytes = bytes;
			// The new frame replaces the old one only once it is complete, so a failure part way
			// keeps the previous image.
			videoFrame = frame;
			loadedPath = imagePath;
		}
		catch (Exception e)
		{
			// On any failure the error is logged and the previous frame and loadedPath are kept.
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("TranscoderVideoOverlayFrame.loadImage[" + imagePath + "]: " + e.toString());
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		// Position and alignment are copied on every call, so setX, setY and setAlign take effect
		// without a reload; the returned object is the shared frame itself.
		videoFrame.x = x;
		videoFrame.y = y;
		videoFrame.align = align;
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setAlign(int align)
	{
		this.align = align;
	}
}
