/*
 * The contract a live stream's receiver keeps, from the publishing side to the reading side.
 * Audio, video and data each have a start method and an add method whose buffer, size, position
 * and packet size arguments describe one piece of a packet. Codec config packets are stored and
 * looked up by absolute timecode. Separate last received, last sent and last flush timecodes are
 * exposed per media type.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * The receiving side of a live stream: takes the published audio, video and data messages in
 * pieces, builds the packets and keeps the packets that players and packetizers read.
 */
public interface ILiveReceiver
{
	public void addAudioCodecConfigPacket(long absTimecode, AMFPacket amfPacket);
	public void addAudioData(byte[] buffer, int size, int pos, int packetSize, long timecode);
	public void addDataData(byte[] buffer, int size, int pos, int packetSize, long timecode);
	public void addVideoCodecConfigPacket(long absTimecode, AMFPacket amfPacket);
	public void addVideoData(byte[] buffer, int size, int pos, int packetSize, long timecode);
	public void close();
	public void flush();
	public AMFPacket getAudioCodecConfigPacket(long absTimecode);
	public int getAudioCodecId();
	public int getAudioMissing(int audioDataSize);
	public int getDataMissing(int dataSize);
	public long getFirstPacketTC();
	public long getLastFlushAudioTC();
	public long getLastFlushDataTC();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastFlushTimecode();
	public long getLastFlushVideoTC();
	public AMFPacket getLastKeyFrame();
	public AMFPacket getLastPacket();
	public long getLastPacketTC();
	public long getLastReceivedAudioTC();
	public long getLastReceivedDataTC();
	public long getLastReceivedVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public long getLastSentVideoTC();
	/**
	 * Packetizers are looked up by name on the receiver, which also hands out the list of packets
	 * for players through getPlayPackets.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public long getMaxTimecode();
	public int getPacketCount();
	public List<AMFPacket> getPlayPackets();
	public long getTimecodeOffset();
	public AMFPacket getVideoCodecConfigPacket(long absTimecode);
	public int getVideoCodecId();
	public int getVideoMissing(int videoDataSize);
	public void init(IMediaStream stream);
	/**
	 * Takes whether audio and whether video are required, so a caller can wait for only the media
	 * types it needs.
	 */
	public boolean isPublishStreamReady(boolean requiresAudio, boolean requiresVideo);
	public void resetTimecodes();
	public void setAudioCodecId(int audioCodecId);
	public void setMaximumLiveLatency(int maximumLiveLatency);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	public void setSrc(int src);
	public void setVideoCodecId(int videoCodecId);
	public void startAudioPacket();
	public void startDataPacket();
	public void startVideoPacket();
	public void trim();
	public void updateLoggingValues();
}
