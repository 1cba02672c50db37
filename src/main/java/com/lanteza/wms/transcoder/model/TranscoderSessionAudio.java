/*
 * Coordinates the audio decoder with its encoders through a single lock. Packets are queued first
 * in, first out through addPacket and popPacket. The decoder asks getDecoderNextFrame for a free
 * slot and calls incDecoderSentFrames after sending a frame. A frame's slot is released by
 * markEncoderAllFramesDone, or by the last markEncoderFrameDone call once addEncoderFrameCounter
 * has recorded how many encoders read that frame. decoderSentFrames and decoderCurrentFrame only
 * ever grow, and their difference is the number of slots in use.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

// Audio decode state shared by the audio decoder and encoders: the packets waiting to be decoded and a ring of
// decoderTotalFrames decoded frames; a frame's slot is free again once every encoder that reads it is done.
public class TranscoderSessionAudio
{
	/**
	 * Guards the queue, the encode map and the frame counters; getLock exposes it so other code
	 * can synchronize on the same monitor.
	 */
	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	/**
	 * Maps a frame index to the number of encoders still reading that frame.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderFilter = TranscoderSession.BEHINDFILTER_AUDIO_ALL;
	/**
	 * Ring size; with the default of 1 the decoder can have only one frame outstanding.
	 */
	private int decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
		synchronized (lock)
		{
			// A second add under the same name replaces the earlier entry, and the map keeps the
			// position of the first insertion.
			encodes.put(name, encode);
		}
		return encode;
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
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
			// Example with decoderTotalFrames 3: with sent at 5 and current at 2, three slots are
			// in use, so the result is -1; once current reaches 3 it returns 5.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Calls getDecoderNextFrame while already holding the lock; Java monitors are
			// reentrant, so this does not block.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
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

	public void addEncoderFrameCounter(long frameIndex, int encoderCount)
	{
		synchronized (lock)
		{
			// Overwrites any earlier counter for the same index; a count of 1 or less frees the
			// slot on the first markEncoderFrameDone.
			encoderFrameCounters.put(new Long(frameIndex), new Integer(encoderCount));
		}
	}

	public void markEncoderFrameDone(long frameIndex)
	{
		synchronized (lock)
		{
			Integer count = encoderFrameCounters.get(new Long(frameIndex));
			// An unknown or already finished index is ignored, so an extra call cannot free a slot
			// twice.
			if (count == null)
				return;
			// Example: a counter of 2 drops to 1 on the first call; the second call removes the
			// entry and frees the slot.
			if (count.intValue() > 1)
				encoderFrameCounters.put(new Long(frameIndex), new Integer(count.intValue() - 1));
			else
			{
				encoderFrameCounters.remove(new Long(frameIndex));
				decoderCurrentFrame++;
			}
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
	 * This and the other settings below are plain fields, read and written without taking the
	 * lock.
	 */
	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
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
		// Applies from the next getDecoderNextFrame call, which compares against it each time.
		this.decoderTotalFrames = decoderTotalFrames;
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

	/**
	 * Kept on this object with the codec info; this class has no method that returns them.
	 */
	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
	}
}
