/*
 * Turns each RTP packet of an audio track with a matching sample type into one Speex audio packet,
 * tagged codec 11, and writes it once RTCP time sync allows. Each call checks the SSRC, strips RTP
 * padding, and updates the sequence tracker and the 32-bit timestamp. It then builds a fresh
 * RTPPacket, trims up to two trailing filler bytes and adds the rest of the payload as its single
 * fragment. Packets arriving before time sync are discarded after a missing-RTCP check, and the
 * last written timestamp becomes the base for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Set only after a packet is written; -1 until then.
	 */
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Built and cleared within one handleRTPPacket call, so each RTP packet yields its own audio
	 * packet.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * Limits the sample-rate warning to one per depacketizer.
	 */
	private boolean warnOnSampleRate = true;
	
	public RTPDePacketizerSpeex()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(57 + 41, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.valueOf("", 59 - -41)))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 31 * 43)+track.getTrackId()+""+size+Base64.valueOf("", 119 - 15)+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}
		
		if (!checkRTCPSSRC(sender, track, buffer, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(sender, track, buffer, offset, size);
	}

	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(45 * 25, "")+track.getTrackId()+""+size+FileChunk.copyValueOf(13 + 33, "")+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}
    	
		if (!checkRTPSSRC(sender, track, buffer, offset, size))
			return;
		
		// The trailer scan below reads from the end of this unpadded size.
		size = this.removeRTPPadding(buffer, offset, size);
		sequence.handleRTPPacket(track, buffer, offset, size);
		long ts = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(ts);
		int timeScale = track.getTimescale();
		int audioChannels = track.getChannelCount();
		
		setAudioCodecId(track, 11);
		
		try
		{	
			int rtpHeaderSize = 12;
			int rtpPacketHeader = 0;
			int rxoff = skipRTPExtensions(buffer, offset, size, rtpHeaderSize);
			
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				// Frame type grows with channel count: mono gives 2, stereo gives 3.
				int msgStatus = 2 + (audioChannels - 1);
				// A timescale other than 16000 only logs a warning; the packet is still built and
				// later converted with the track's timescale.
				if (timeScale != 16000 && warnOnSampleRate)
				{	
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", -45 - -5));	
					warnOnSampleRate = false;
				}
				packet.setFrameType(msgStatus);
				packet.setTimecode(timestamp.get());
			}
			
			// strip up to two trailing 0xFF/0x7F padding bytes
			int trailerSize = 0;
			
			// Scans the last byte, then the one before it: 0xFF counts and continues, 0x7F counts
			// and stops, and anything else stops. A payload ending 0x7F 0xFF trims 2 bytes, while
			// one ending 0xFF 0x7F trims 1.
			for(int i=1;i<3;i++)
			{
				if(buffer[offset+size-i]==127||buffer[offset+size-i]==-1)
				{
					trailerSize++;
					if (buffer[offset+size-i]==127)
						break;
				}
				else
					break;
			}
			
			// The payload starts after the header and extensions: with size 60, rxoff 12 and a
			// 1-byte trailer, the fragment is 47 bytes starting at offset+12.
			RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + rxoff + rtpPacketHeader, size - (rxoff + rtpPacketHeader + trailerSize));
			packet.addFragment(fragment);
			fragmentCount++;
			
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
                    this.checkRTCPMissingWarning();
			}
			else
			{
				// The packet's timecode was set from this same timestamp, so converting
				// timestamp.get() gives the same result.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, adjTimecode);
				timecode = timestamp.get();
			}
			
			// Reset whether or not the packet was written, so a packet that arrived before time
			// sync is dropped rather than carried into the next call.
			packet = null;
	        fragmentCount = 0;

		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 57 * 37) + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// no timecode until time sync is ready
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		else
			return -1;
	}

}
