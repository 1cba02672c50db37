/*
 * Live publishing stream that hands incoming audio, video and data bytes, timecode queries, codec
 * config packets and packetizer lookups to one LiveReceiver. init must run before use. It binds
 * the receiver to this stream and applies two integer properties as maximum live latency and
 * maximum packets per second, with defaults 8000 and 200. It also sets the source id to the stream
 * id and registers the receiver as metadata provider. The publish hooks do nothing, and close
 * shuts the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Owned by this stream; init binds it to this instance before any data is added.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties)
	{
		super.init(streamMap, streamid, properties);
		this.liveReceiver.init(this);
		
		// The property name is resolved at run time; 8000 is used when the property gives no
		// value.
		int maxLiveLatency = getProperties().getPropertyInt(Base64.valueOf("", -7 - 57),8000);
		liveReceiver.setMaximumLiveLatency(maxLiveLatency);

		int maxPacketsPerSecond = getProperties().getPropertyInt(FileChunk.copyValueOf(83 - 79, ""),200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);

		liveReceiver.setSrc(streamid);
		
		// Makes the receiver the stream's metadata provider, a step MediaStreamLiveAbstract.init
		// does not take.
		this.setMetaDataProvider(liveReceiver);
	}
	
	/**
	 * startPublishing, stopPublishing and publish are no-ops in this class.
	 */
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Each *Missing method passes the matching inherited size field (videoSize, dataSize,
	 * audioSize) to the receiver.
	 */
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}
	
	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}
	
	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}
	
	/**
	 * Each add*Data method forwards the chunk range with that track's inherited size and timecode
	 * fields, read at call time.
	 */
	public void addVideoData(byte[] data, int delta, int len)
	{
		liveReceiver.addVideoData(data, delta, len, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int delta, int len)
	{
		liveReceiver.addDataData(data, delta, len, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int delta, int len)
	{
		liveReceiver.addAudioData(data, delta, len, audioSize, audioTC);
	}
	
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}
	
	public void publish()
	{
	}

	/**
	 * The receiver is closed first, then the base stream.
	 */
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}
	
	/**
	 * Receiver logging values are refreshed only on the publishing side (isPlay false); RTP
	 * session values are refreshed only when an RTP stream with a session exists.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		if (!isPlay())
			liveReceiver.updateLoggingValues();
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}

	}
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}
	
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}
	
	
	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}
	
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}
	
	/**
	 * Config packets are stored and found by timecode in the receiver; the transcoder runner asks
	 * for them by packet timecode and handles a null result.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode,amfPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode,amfPacket);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		return liveReceiver.getLiveStreamPacketizer(liveStreamPacketizerName);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
    /**
     * Publish codec ids live in the receiver, so both set and get go through it.
     */
    public void setPublishVideoCodecId(int videoCodecId)
    {
    	liveReceiver.setVideoCodecId(videoCodecId);
    }

    public void setPublishAudioCodecId(int audioCodecId)
    {
    	liveReceiver.setAudioCodecId(audioCodecId);
    }

    /**
     * The receiver decides readiness from the two requirement flags passed through.
     */
    public boolean isPublishStreamReady(boolean requireCodecConfig, boolean requireMinData)
    {
    	return liveReceiver.isPublishStreamReady(requireCodecConfig,requireMinData);
    }
    
}
