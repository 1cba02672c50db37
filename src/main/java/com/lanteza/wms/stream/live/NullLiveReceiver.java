/*
 * Tracks only how far each audio, video and data message has arrived: a start call zeroes that
 * kind's counter, each add call adds the chunk's length, and the missing call reports what remains
 * of a message of the given size. Every other ILiveReceiver method stores nothing and answers with
 * a fixed empty value. Anything reading packets, codec configs or timecodes from this receiver
 * therefore always sees none.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A live receiver that keeps nothing: it consumes the published messages, counting the bytes of
 * each message. The base of receivers (live repeater receivers) that handle the data themselves.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Set by init and not read in this class.
	 */
	protected IMediaStream stream = null;
	/**
	 * Stored by setSrc and not read here.
	 */
	protected int src = 0;
	/**
	 * Bytes received so far of the current audio message; the video and data counters below work
	 * the same way.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	/**
	 * Both limits have defaults and setters but are not read in this class.
	 */
	protected int maximumLiveLatency = 8000;
	protected int maximumPacketsPerSecond = 200;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Zeroes every counter, so a reused receiver starts each message count afresh.
	 */
	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	/**
	 * Example: a 300 byte message with 128 bytes in gives 172. After the last chunk the counter is
	 * back at 0, so the whole 300 reads as missing again.
	 */
	public int getAudioMissing(int audioDataSize)
	{
		return audioDataSize - audioLevel;
	}

	public int getVideoMissing(int videoDataSize)
	{
		return videoDataSize - videoLevel;
	}

	public int getDataMissing(int dataSize)
	{
		return dataSize - dataLevel;
	}

	/**
	 * The bytes themselves are ignored. The counter returns to 0 once it reaches packetSize:
	 * chunks of 128, 128 and 44 for packetSize 300 give 128, 256, then 300 and a reset. Any
	 * overshoot is dropped, not carried into the next message.
	 */
	public void addAudioData(byte[] buffer, int offset, int length, int packetSize, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] buffer, int offset, int length, int packetSize, long timecode)
	{
		videoLevel += length;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int length, int packetSize, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public void addAudioCodecConfigPacket(long absTimecode, AMFPacket amfPacket)
	{
	}

	public void addVideoCodecConfigPacket(long absTimecode, AMFPacket amfPacket)
	{
	}

	public AMFPacket getAudioCodecConfigPacket(long absTimecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long absTimecode)
	{
		return null;
	}

	public int getAudioCodecId()
	{
		return -1;
	}

	public void setAudioCodecId(int audioCodecId)
	{
	}

	public int getVideoCodecId()
	{
		return -1;
	}

	public void setVideoCodecId(int videoCodecId)
	{
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	public void resetTimecodes()
	{
	}

	public void updateLoggingValues()
	{
	}

	/**
	 * Always true, so a caller waiting for required audio or video never waits on this receiver.
	 */
	public boolean isPublishStreamReady(boolean requiresAudio, boolean requiresVideo)
	{
		return true;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	/**
	 * A new empty list each call, so callers may add to it without affecting the receiver.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public int getPacketCount()
	{
		return 0;
	}

	/**
	 * -1 from these timecode getters means no such packet; getTimecodeOffset answers 0 instead.
	 */
	public long getMaxTimecode()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
}
