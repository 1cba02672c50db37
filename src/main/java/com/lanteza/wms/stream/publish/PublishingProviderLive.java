/*
 * Relays a live stream from the same application instance into a Publisher by polling. Each play
 * call reads the source stream's play-packet list and sends every packet whose sequence number is
 * newer than the last one sent. Timecodes are made relative to the absolute timecode of the newest
 * packet present when relaying began, then shifted by timeOffset. On the first call that finds
 * packets, it sends an empty audio packet and the latest key frame. Stream metadata and the codec
 * config packets go out once, ahead of the first packet that needs them. Seeking always returns
 * false.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A publishing provider that forwards the packets of a live stream of the same application instance to a Publisher.
 */
public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	private long timeOffset = 0;
	private String streamName = null;
	private boolean firstRun = true;
	/**
	 * Sequence number of the last packet sent, or -1 until a first packet is seen.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode that maps to relative zero; once set, it never changes.
	 */
	private long lastAbsTimecode = -1;
	private long firstPacketTime = -1;
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Wall-clock limit in milliseconds, measured from the first play call; 0 means no limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long firstPlayTime = -1;
	private boolean metaDataPending=true;
	
	/**
	 * Records the newest buffered packet, so that only later packets are relayed and their
	 * timecodes start near zero. If the stream is missing or empty, both values stay -1 and play
	 * fills them in on its first run.
	 */
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;

		List<AMFPacket> packets = stream.getPlayPackets();
		if (packets.size() == 0)
			return;
		
		AMFPacket lastPacket = packets.get(packets.size()-1);
		
		lastSeq = lastPacket.getSeq();
		lastAbsTimecode = lastPacket.getAbsTimecode();
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}
	
	@Override
	public void close()
	{
	}
	
	@Override 
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streamz = publisher.getAppInstance().getStreams();
		
		long ts = System.currentTimeMillis();
		if (firstPlayTime < 0)
			firstPlayTime = ts;
		
		// With duration 60000 and a first call at time T, any call at T+60000 or later returns
		// false.
		if (duration > 0 && ts - firstPlayTime >= duration)
		{
			playing = false;
			return playing;
		}

		IMediaStream dataStream = streamz.getStream(streamName);
		if (dataStream == null)
			return playing;

		List<AMFPacket> packets = dataStream.getPlayPackets();

		if (packets.size() == 0)
			return playing;
		
		if (firstPacketTime < 0)
			firstPacketTime = ts;
		
		// Both packets are stamped lastAbsTimecode, so each lands at relative 0 plus timeOffset.
		if (firstRun)
		{
			AMFPacket packet = packets.get(packets.size()-1);
			if (lastSeq == -1)
			{
				lastSeq = packet.getSeq();
				lastAbsTimecode = packet.getAbsTimecode();
			}
			
			AMFPacket lastKeyFrame = dataStream.getLastKeyFrame();
			if (lastKeyFrame != null)
			{
				sendPacket(dataStream,publisher,null,lastAbsTimecode);
				sendPacket(dataStream,publisher,lastKeyFrame,lastAbsTimecode);
			}

			firstRun = false;
		}
		
		AMFPacket curPacket = packets.get(packets.size()-1);
		if (curPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.valueOf("", 47*45) + packets.size()+"" + curPacket.getSeq() + "" + lastSeq);
			// The sequence gap gives the number of new packets. For example, 50 packets with
			// newest seq 120 and lastSeq 117 give idx 47, so indices 47 to 49 are sent. A negative
			// idx means more packets arrived than the list holds, so relaying restarts at the
			// oldest packet and waits for a key frame.
			int idx = (int)(packets.size()-(curPacket.getSeq()-lastSeq));
			if (idx < 0)
			{
				waitingForKeyFrame = true;
				idx = 0;
			}
			for(int i = idx; i < packets.size();i++)
			{
				AMFPacket packet = packets.get(i);
				
				// 9 is the video packet type
				if (waitingForKeyFrame && packet.getType() == 9)
				{
					// While waiting, non-video packets still pass, but video before a key frame is
					// skipped.
					if (FLVUtils.isVideoKeyFrame(packet))
						waitingForKeyFrame = false;
					else
						continue;
				}
				
				// Passing -1 makes sendPacket use the packet's own absolute timecode.
				sendPacket(dataStream,publisher,packet,-1);
				lastSeq = packet.getSeq();
			}
		}
		return playing;
	}
	
	private final void sendPacket(IMediaStream stream,Publisher publisher, AMFPacket packet, long absTimecode)
	{
		long relTimecode = 0;
		
		// For example, lastAbsTimecode 5000, a packet at 5400 and timeOffset 1000 give 1400.
		// Packets from before lastAbsTimecode are dropped.
		relTimecode = (absTimecode < 0 ? packet.getAbsTimecode() : absTimecode)-lastAbsTimecode;
		if (relTimecode < 0)
			return;
			
		relTimecode += timeOffset;
		
		// Metadata is tried only once: the flag is cleared even when sendOnMetadata is off or the
		// provider throws.
		if (metaDataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> list = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(list, absTimecode);
						for(AMFPacket smdPacket : list)
						{
							if (smdPacket != null)
							{
								if (smdPacket.getSize() > 0)
								{
									byte[] buf = smdPacket.getData();
									if (buf != null)
									{
										if (debugEnabled)
											WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.copyValueOf(587 / 107, "") + relTimecode);
										publisher.addDataData(buf, buf.length, relTimecode);
									}
								}	
							}
						}
					}
					}		
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.copyValueOf(408 / 70, "") + e.toString());
					e.printStackTrace();
				}
			}
			metaDataPending=false;
		}
		
		if (packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.copyValueOf(29*15, "") +relTimecode+Base64.valueOf("", 51*17));
			// Send empty audio packet
			publisher.addAudioData(new byte[0], 0, relTimecode);
			return;
		}
		
		switch(packet.getType())
		{
			case 8:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.valueOf("",18 + 105) +relTimecode+""+packet.getSeq());
				
				// The audio config valid at this packet's time is sent once, directly before the
				// first relayed audio packet.
				if (audioConfigPending)
				{
					AMFPacket acPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if (acPacket != null)
						publisher.addAudioData(acPacket.getData(), acPacket.getSize(), relTimecode);
					audioConfigPending=false;
				}
				publisher.addAudioData(packet.getData(), packet.getSize(), relTimecode);
				break;
			case 9:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.copyValueOf(23*55, "") +(FLVUtils.isVideoKeyFrame(packet) ? "" : "")+""+relTimecode+""+packet.getSeq());
				
				if (videoConfigPending)
				{
					AMFPacket vcPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (vcPacket != null)
						publisher.addVideoData(vcPacket.getData(), vcPacket.getSize(), relTimecode);
					videoConfigPending=false;
				}

				publisher.addVideoData(packet.getData(), packet.getSize(), relTimecode);
				break;
			// Types 15 and 18 are both relayed as data; any other type is ignored.
			case 15:
			case 18:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.copyValueOf(17*19, "") +relTimecode+""+packet.getSeq());
				publisher.addDataData(packet.getData(), packet.getSize(), relTimecode);
				break;
		}
	}
	
	@Override 
	public boolean seek(long timecode)
	{
		return false;
	}
	
	@Override 
	public boolean seek(long timecode,int packetType)
	{
		return false;
	}
	
	@Override 
	public long getDuration()
	{
		return duration;
	}

	@Override 
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * The stored value remains, because play only assigns firstPacketTime while it is negative.
	 */
	@Override 
	public void setRealTimeStartTime(long scheduledStartTime)
	{
		firstPacketTime = scheduledStartTime;
	}
}
