/*
 * Coordinates video decoding with scaling and encoding under one lock, which the scaler worker
 * also adopts as its own. The decoder side queues packets first in, first out, asks
 * getDecoderNextFrame for a free slot and counts each sent frame with incDecoderSentFrames. Slots
 * come back through incDecoderCurrentFrame or markEncoderAllFramesDone. encoderTotalFrames sets
 * how many buffer sets the scaler cycles through, and encoderFrameSizes keeps one holder per
 * distinct output geometry.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// Video decode state shared by the video decoder, scaler and encoders: the packets waiting to be decoded, a ring of
// decoderTotalFrames decoded frames (a slot is free again once the scaler has moved its frame on), and the frame
// sizes the encoders need, one buffer each.
public class TranscoderSessionVideo
{
	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	/**
	 * One holder per distinct size, fit mode, fourcc, crop and source rectangle;
	 * getEncoderFrameSize defines the match.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private MediaCodecInfoVideo codecInfo = null;
	private H264CodecConfigInfo h264ConfigInfo = null;
	private MPEG2CodecConfigInfo mpeg2ConfigInfo = null;
	private MPEG4CodecConfigInfo mpeg4ConfigInfo = null;
	private int decoderFilter = TranscoderSession.BEHINDFILTER_VIDEO_ALL;
	/**
	 * Decoder ring size; the default of 1 allows one decoded frame outstanding.
	 */
	private int decoderTotalFrames = 1;
	/**
	 * Number of encoder buffer sets the scaler cycles through; with 2, the scaler can fill a
	 * second set while encoders still hold the first.
	 */
	private int encoderTotalFrames = 2;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * True while the decoder still holds a packet; isDecoderWorkWaiting then reports work even
	 * when the queue is empty.
	 */
	private boolean packetInProcess = false;
	/**
	 * Starts true; only setWaitForKeyFrame changes it.
	 */
	private boolean waitForKeyFrame = true;

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
		synchronized (lock)
		{
			encodes.put(name, encode);
		}
		return encode;
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized (lock)
		{
			// Returns a copy in insertion order, so callers can iterate without holding the lock
			// while encodes are added.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	// encoders of the same frame size share one buffer
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			// The check and the add happen in one lock hold, so two concurrent calls with equal
			// sizes still create only one holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				TranscoderVideoFrameSize size = holder.getVideoFrameSize();
				// Matches the contents of the crop and source-rectangle arrays, not their
				// identity; e.g. 640x360 with crop {0,0,0,0} matches a request with a new
				// {0,0,0,0} array but not one with a null crop, since Arrays.equals is false for
				// an array against null.
				if (size.getWidth() == frameSize.getWidth() && size.getHeight() == frameSize.getHeight() && size.getFitMode() == frameSize.getFitMode() && size.getFourcc() == frameSize.getFourcc() && Arrays.equals(size.getCrop(), frameSize.getCrop()) && Arrays.equals(size.getSrcRect(), frameSize.getSrcRect()))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			// A copy, for the same reason as getEncodes.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized (lock)
		{
			packets.add(packet);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			return packets.poll();
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			return packets.peek();
		}
	}

	// index of the next frame to decode into, or -1 while every slot of the ring is still in use
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// The scaler turns the returned counter into a slot by modulo, e.g. counter 7 with 3
			// slots is slot 1; with the default single slot, one sent frame that is not yet
			// released makes this -1.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	// a packet still in the decoder is worked on before a new one is taken
	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Reentrant call to getDecoderNextFrame under the same lock.
			return (packetInProcess || packets.size() > 0) && getDecoderNextFrame() >= 0;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized (lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			decoderCurrentFrame++;
		}
	}

	// the frame just sent went to no encoder: its slot is free at once
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			decoderCurrentFrame++;
		}
	}

	/**
	 * Codec, config and size settings below are plain fields, read and written without the lock.
	 */
	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderConfigInfo(H264CodecConfigInfo h264ConfigInfo)
	{
		this.h264ConfigInfo = h264ConfigInfo;
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo mpeg2ConfigInfo)
	{
		this.mpeg2ConfigInfo = mpeg2ConfigInfo;
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo mpeg4ConfigInfo)
	{
		this.mpeg4ConfigInfo = mpeg4ConfigInfo;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		// The scaler reads this for every frame to map counters to slots, so a change remaps
		// frames already in flight.
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		// Also read by the scaler for every frame, both to limit the buffer sets in use and to map
		// counters to sets.
		this.encoderTotalFrames = encoderTotalFrames;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}
}
