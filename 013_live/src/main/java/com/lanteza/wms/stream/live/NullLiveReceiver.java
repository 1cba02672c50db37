package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A live receiver that keeps no packets: it consumes the published messages (counting the
 * bytes of each message) and remembers only the last timecodes and codec settings. The base of
 * receivers (live repeater receivers) that handle the data themselves.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	protected long lastReceivedAudioTC = -1;
	protected long lastReceivedVideoTC = -1;
	protected long lastReceivedDataTC = -1;
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;
	protected AMFPacket audioCodecConfigPacket = null;
	protected AMFPacket videoCodecConfigPacket = null;
	protected int maximumLiveLatency = 8000;
	protected int maximumPacketsPerSecond = 200;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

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

	public void addAudioData(byte[] buffer, int offset, int length, int packetSize, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= packetSize)
		{
			audioLevel = 0;
			lastReceivedAudioTC = timecode;
		}
	}

	public void addVideoData(byte[] buffer, int offset, int length, int packetSize, long timecode)
	{
		videoLevel += length;
		if (videoLevel >= packetSize)
		{
			videoLevel = 0;
			lastReceivedVideoTC = timecode;
		}
	}

	public void addDataData(byte[] buffer, int offset, int length, int packetSize, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= packetSize)
		{
			dataLevel = 0;
			lastReceivedDataTC = timecode;
		}
	}

	public void addAudioCodecConfigPacket(long absTimecode, AMFPacket amfPacket)
	{
		audioCodecConfigPacket = amfPacket;
	}

	public void addVideoCodecConfigPacket(long absTimecode, AMFPacket amfPacket)
	{
		videoCodecConfigPacket = amfPacket;
	}

	public AMFPacket getAudioCodecConfigPacket(long absTimecode)
	{
		return audioCodecConfigPacket;
	}

	public AMFPacket getVideoCodecConfigPacket(long absTimecode)
	{
		return videoCodecConfigPacket;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	public void resetTimecodes()
	{
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
	}

	public void updateLoggingValues()
	{
	}

	public boolean isPublishStreamReady(boolean requiresAudio, boolean requiresVideo)
	{
		return true;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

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

	public long getMaxTimecode()
	{
		return Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return getMaxTimecode();
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastFlushTimecode()
	{
		return getMaxTimecode();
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
