/*
 * Holds the video encoding settings for one transcoder stream destination, plus two queues that
 * let other threads hand work to the encoder. Frame size, display size, crop and source
 * rectangles, profile, key-frame intervals, skip count and extra encoding parameters are plain
 * fields set before use. init then reads one logging property and recomputes the fourcc from the
 * codec. Overlays and frame-grab requests are queued under one shared monitor. A consumer polls
 * isOverlayAvailable or isFrameGrabAvailable and drains with the matching getAndClear method,
 * which hands over a snapshot and empties the queue.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = Base64.valueOf("", -38 - -28);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Default fourcc, the same value encoderToFourcc returns for any codec other than 8; init
	 * overwrites whatever is stored here.
	 */
	private int fourcc = 0x32315659;
	private int skipFrameCount = 0;
	private int[] crop = null;
	private int[] srcRect = null;
	/**
	 * Free-form key/value pairs; addEncodingParameter replaces the value for a repeated key, and
	 * the getter returns this live map rather than a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	/**
	 * Pending overlays keyed by overlay index and guarded by overlayLock; a null value marks an
	 * index cleared by clearOverlay.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * One monitor guards both overlays and frameGrabs, so draining one queue waits while the other
	 * is being filled.
	 */
	private Object overlayLock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void addEncodingParameter(String k, String v)
	{
		encodingParameters.put(k, v);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		super();
		this.destination = destination;
	}

	/**
	 * Picks the fourcc from the codec alone. Codec 8 gives 0x30323449, and every other value,
	 * including -1 for pass-through, falls back to 0x32315659; for example codec 7 with any
	 * implementation returns 0x32315659.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = 0x32315659;

		switch(codec)
		{
			case 8:
				fourcc = 0x30323449;
				break;
		}
		return fourcc;
	}

	/**
	 * Must run after setCodec, because the fourcc is recomputed from the current codec and any
	 * value stored earlier with setFourcc is overwritten. The logging flag keeps its current value
	 * when the property is absent.
	 */
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);

		this.logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.valueOf("", 99 + 28), this.logEncodingParameters);

		fourcc = encoderToFourcc(codec, implementation);
	}

	/**
	 * Builds a one-line description from text fragments and field values; codec -1 is shown with a
	 * fixed fragment instead of a codec name.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.valueOf("", 55 * 7));
		sb.append(Base64.valueOf("", 583 / 102) + (codec == -1 ? FileChunk.copyValueOf(772 / 217, "") : FLVUtils.videoCodecToString(codec)) + Base64.valueOf("", 124 + 78));
		sb.append(Base64.valueOf("", 35 + 4) + implementation + Base64.valueOf("", 7 * 39));
		sb.append(FileChunk.copyValueOf(-65 - -36, "") + TranscoderStreamUtils.fourccToString(fourcc) + Base64.valueOf("", 986 / 197));
		sb.append(FileChunk.copyValueOf(612 / 189, "") + bitrate + FileChunk.copyValueOf(37 + 52, ""));
		sb.append(FileChunk.copyValueOf(31 * 19, "") + profile + Base64.valueOf("", 11 * 49));
		sb.append(Base64.valueOf("", 192 / 57) + keyFrameIntervalFollowSource + Base64.valueOf("", 78 - 52));
		sb.append(Base64.valueOf("", 22 + 69) + keyFrameIntervalMaxInterval + FileChunk.copyValueOf(99 + 120, ""));
		sb.append(Base64.valueOf("", 15 * 37) + keyFrameIntervalMinInterval + Base64.valueOf("", 37 * 41));
		sb.append(FileChunk.copyValueOf(837 / 156, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.valueOf("", 47 * 25));
		sb.append(FileChunk.copyValueOf(21 * 23, "") + frameSizeWidth + "" + frameSizeHeight + Base64.valueOf("", 33 * 51));
		sb.append(Base64.valueOf("", 39 * 37) + displayWidth + "" + displayHeight + FileChunk.copyValueOf(274 / 82, ""));
		sb.append(Base64.valueOf("", 45 * 63) + frameWidth + "" + frameHeight + "");
		// crop and srcRect are printed only when set, and each must then hold at least four ints
		// or the indexing throws ArrayIndexOutOfBoundsException.
		if (crop != null)
			sb.append(FileChunk.copyValueOf(1374 / 239, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (srcRect != null)
			sb.append(Base64.valueOf("", -14 - 23) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		sb.append("");

		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}
	
	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * True once setCrop has stored any non-null array; the array is kept by reference, so later
	 * changes the caller makes to it show up here.
	 */
	public boolean isCrop()
	{
		return crop != null;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public boolean isSrcRect()
	{
		return srcRect != null;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * A later call with the same index replaces the earlier pending frame if it has not yet been
	 * drained.
	 */
	public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (overlayLock)
		{
			this.overlays.put(new Integer(overlayIndex), overlayFrame);
		}
	}

	/**
	 * Stores null rather than removing the key, so the index still counts as pending:
	 * isOverlayAvailable returns true and the next drain yields that index mapped to null.
	 */
	public void clearOverlay(int overlayIndex)
	{
		synchronized (overlayLock)
		{
			this.overlays.put(new Integer(overlayIndex), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean overlaysAvailable = false;
		synchronized (overlayLock)
		{
			overlaysAvailable = overlays.size() > 0;
		}
		return overlaysAvailable;
	}

	/**
	 * Copies the pending map and empties it in one locked step, so each queued overlay or clear is
	 * handed out once; the caller gets a new map of its own.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> newOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

		synchronized (overlayLock)
		{
			newOverlays.putAll(overlays);
			overlays.clear();
		}

		return newOverlays;
	}

	/**
	 * Queues a grab request with no size given; the three-argument form also passes a requested
	 * width and height.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized (overlayLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int frameSizeWidth, int frameSizeHeight)
	{
		synchronized (overlayLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, frameSizeWidth, frameSizeHeight));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		boolean grabsAvailable = false;
		synchronized (overlayLock)
		{
			grabsAvailable = frameGrabs.size() > 0;
		}
		return grabsAvailable;
	}

	/**
	 * Moves every queued request into a new list, in the order requested, and empties the queue
	 * under the lock, in the same way as getAndClearPendingOverlays.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> newGrabs = new ArrayList<TranscoderFrameGrabHolder>();

		synchronized (overlayLock)
		{
			newGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}

		return newGrabs;
	}
}
