/*
 * Depacketizes RTP audio for tracks whose sample type starts with a fixed codec prefix, emitting
 * one audio packet per RTP packet. handleRTPPacket checks the SSRC, strips padding and header
 * extensions, and wraps the payload behind a one-byte audio header built from the channel count
 * and sample rate. It writes the packet once the inherited RTCP handler reports that time sync is
 * ready, converting the RTP timestamp with the track timescale. RTCP packets go to that handler
 * after the same SSRC check, and startup registers the SDES event handler as a listener on it.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();

	private long lastTimecode = -1; // timecode for last packet processed
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean spareFlag = true;


	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext,depacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 72 + 55));
			
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if(track.isAudio())
		{ 
			String codecName = track.getSampleType();
			if(codecName != null && codecName.toLowerCase().startsWith(FileChunk.copyValueOf(39 * 49, "")))
				return true;
		}
			
		return false;
	}

	public void handleRTCPPacket(SocketAddress sock, RTPTrack track, byte dataBytes[], int position, int length)
	{
		if(debugLog)
		{
			int maxBytes = 16;
			String trackId = track.getTrackId();
			int formatLen = Math.min(length, maxBytes);
			int dataLen = length;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(80 + 89, "")+trackId+""+dataLen+FileChunk.copyValueOf(44 + 9, "")+DebugUtils.formatBytesShort(dataBytes, position, formatLen)+"");
		}

		// Packets that fail the SSRC check are dropped before they reach the shared RTCP handler.
		if(!checkRTCPSSRC(sock,track,dataBytes,position, length))
			return;

		rtcpHandler.handleRTCPPacket(sock, track,dataBytes, position, length);
	}
	
	public void handleRTPPacket(SocketAddress sock,RTPTrack track, byte dataBytes[], int position, int length)
	{
		if(debugLog)
		{
			int maxBytes = 16;
			String trackId = track.getTrackId();
			int formatLen = Math.min(length, maxBytes);
			int dataLen = length;
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 19 + 49)+trackId+""+dataLen+FileChunk.copyValueOf(-4 - -54, "")+DebugUtils.formatBytesShort(dataBytes, position, formatLen)+"");
		}

		if(!checkRTPSSRC(sock,track,dataBytes,position, length))
			return;

		// Padding is removed before sequence tracking and fragment sizing so that trailing pad
		// bytes never reach the output.
		length = removeRTPPadding(dataBytes,position,length);

		rtpSequence.handleRTPPacket(track, dataBytes,position,length);
		// Bytes 4-7 of the RTP header hold the 32-bit timestamp.
		long rtpTC = BufferUtils.byteArrayToLong(dataBytes, position+4, 4);
		rtpTimestamp.set(rtpTC);
		int timescale = track.getTimescale();
		int channels = track.getChannelCount();

		setAudioCodecId(track, 1);

		try
		{
			// The payload starts after the fixed 12-byte RTP header plus whatever extension bytes
			// skipRTPExtensions reports.
			int payloadHeaderLength = skipRTPExtensions(dataBytes,position, length, 12);
			int payloadHeaderOffset = 0;

			// if start of packet then add the audio packet header
			if(currentPacket == null)
			{
				// A header is built only when no packet is pending. Both the write path and the
				// not-ready path clear currentPacket, so each RTP packet normally becomes its own
				// audio packet.
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(1);

				// The low bits hold 0x02 plus one for stereo, and the bits in 0x0C hold the rate
				// band. For example, 2 channels at 44100 Hz give 0x03 | 0x0C = 0x0F, and mono at
				// 8000 Hz stays 0x02.
				int audioVals = (byte)0x02 + (channels-1);

				if(timescale > 22050)
					audioVals = (byte)(audioVals | 0x0C);	// 3=44100, 0xC
				else if(timescale > 11025)
					audioVals = (byte)(audioVals | 0x08);	// 2=22050, 0x8
				else if(timescale > 8000)
					audioVals = (byte)(audioVals | 0x04);	// 1=11025, 0x4
				System.out.println(FileChunk.copyValueOf(485 / 150, "")+timescale+""+channels+""+Integer.toHexString(audioVals&0xff));
				currentPacket.setFrameType(audioVals);
				currentPacket.setTimecode(rtpTimestamp.get());
			}

			// The fragment runs from the end of the RTP header to the end of the unpadded payload;
			// payloadHeaderOffset is 0 here.
			RTPPacketFragment packetFragment = new RTPPacketFragment(dataBytes, position + payloadHeaderLength + payloadHeaderOffset, length - (payloadHeaderLength + payloadHeaderOffset));
			currentPacket.addFragment(packetFragment);
			fragmentCount++;

			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track,currentPacket.getTimecode());
			// Packets that arrive before the clock mapping is ready are discarded, not buffered.
			if(!timeSyncReady)
			{
				if(!timeSyncReady)
					checkRTCPMissingWarning();
				currentPacket = null;
				fragmentCount = 0;
				return;
			}
			
			long timecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(),timescale);

			if(debugLog)
				currentPacket.setDebugLog(true);
			
			currentPacket.write(track, timecode);
			// lastTimecode keeps the raw RTP time of the last written packet for getAdjTimecode.
			lastTimecode = rtpTimestamp.get();

			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Errors are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(53 * 51, "")+e.toString());
		}
	}
        	
	public void startup(RTPTrack track) 
	{
		// Connects the SDES handler to the shared RTCP handler so that SDES chunks parsed there
		// reach this track's stream.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}

	public void shutdown(RTPTrack track) 
	{
	}
	
	/**
	 * Returns -1 until a packet has been written, or while sync is not ready; otherwise returns
	 * the last packet's RTP time mapped to stream milliseconds.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track) {
		long timecode = -1;
		if(lastTimecode != -1)
		{
			if(rtcpHandler.isTimeSyncReady(track,lastTimecode))
				timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		
		return timecode;
	}

}
