/*
 * Rebuilds video frames from RTP packets whose payload starts with a two-byte header. Bit 0x40 of
 * its first byte allows a frame to begin, bit 0x20 completes one, and bits 1 to 4 give a codec
 * selector and frame type. handleRTPPacket appends each payload after that header into
 * currentPacket. When the completing packet arrives and RTCP time sync is ready, the frame is
 * written with a sync-converted timecode. A sequence gap discards the partial frame until a packet
 * with the 0x40 bit arrives.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Tracks sequence numbers; its longValue is compared with lastSequence for gap detection.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * -1 until a frame has been written; read by getAdjTimecode.
	 */
	private long lastTimecode = -1L;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
	private RTPPacket currentPacket = null;
	
	private long lastSequence = -1L;
	/**
	 * Starts true, so the first packet used must carry the 0x40 bit.
	 */
	private boolean needsResync = true;

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
    	super.init(rtpContext, dePacketizerItem);
    	
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("",-36));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// Accepts only video tracks whose sample type, lowercased, starts with a fixed prefix.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.valueOf("",4)))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte packetBuffer[], int off, int len)
	{
		if (debugLog)
		{
			int size = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("",4) + rtpTrack.getTrackId() + "" + len + Base64.valueOf("",17) + DebugUtils.formatBytesShort(packetBuffer, off, size) + "");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, packetBuffer, off, len))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, packetBuffer, off, len);
	}

	private final void clearPacket()
	{
		currentPacket = null;		
	}
	
	/**
	 * Creates the frame once, so it keeps the first packet's timecode; selector 0 maps to codec 3,
	 * any other value to 6.
	 */
	private final RTPPacket openPacket(long timecode, int codec, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codec==0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte packetBuffer[], int off, int len)
	{
		if (debugLog)
		{
			int size = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("",2091) + rtpTrack.getTrackId() + "" + len + Base64.valueOf("",4) + DebugUtils.formatBytesShort(packetBuffer, off, size) + "");
		}

		if (!checkRTPSSRC(socketAddress, rtpTrack, packetBuffer, off, len))
			return;

		int packetSize = removeRTPPadding(packetBuffer, off, len);	// strip extra padding
		
		sequence.handleRTPPacket(rtpTrack, packetBuffer, off, packetSize);

		long currentTimecode = BufferUtils.byteArrayToLong(packetBuffer, off + 4, 4);
		timestamp.set(currentTimecode);

		int timescale = rtpTrack.getTimescale();
		
		try
		{
			int buffOffset = skipRTPExtensions(packetBuffer, off, packetSize, 12);

			// The two-byte payload header must be present.
			if (buffOffset + 2 > packetSize)
				return;

			int buffIndex = 0;
			boolean is20 = (packetBuffer[off+buffOffset+buffIndex]&0x40) == 0x40;
			boolean is22 = (packetBuffer[off+buffOffset+buffIndex]&0x20) == 0x20;
			// Example: first byte 0x6A sets both flags, frameType (0x6A>>3)&3 = 1 and codec
			// (0x6A>>1)&3 = 1, which selects codec id 6.
			int frameType = (packetBuffer[off+buffOffset+buffIndex] >> 3) & 0x03;
			
			int codec = (packetBuffer[off+buffOffset+buffIndex] >> 1) & 0x03;

			buffIndex += 2;	// skip the two-byte payload header
			
			setVideoCodecId(rtpTrack, codec==0 ? 3 : 6);
			
			RTPPacket rtpPacket = null;

			// Any non-consecutive number, including a late or duplicate one, forces a resync.
			if (lastSequence == -1L || lastSequence + 1L != sequence.longValue())
			{
				needsResync = true;
			}

			if (needsResync)
			{
				// The packet that ends the resync is itself kept as the frame's first part.
				if (is20)
				{
					needsResync = false;
				}
            }

			if (needsResync)
			{
				clearPacket();
            }
			else
            {
				rtpPacket = openPacket(timestamp.get(), codec, frameType);
				rtpPacket.addFragment(new RTPPacketFragment(packetBuffer, off+buffOffset+buffIndex, packetSize-(buffOffset+buffIndex)));
            }
			
            if (rtpPacket != null && is22)
            {
               // Without time sync the completed frame is discarded and a missing-RTCP warning is
               // checked.
               boolean isTimebaseReady = rtcpHandler.isTimeSyncReady(rtpTrack, rtpPacket.getTimecode());
               if (!isTimebaseReady)
               {
            	   clearPacket();
            	   if (!isTimebaseReady)
            		   checkRTCPMissingWarning();
               }
               else
               {
            	   
            	   long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
            	   if (debugLog)
            		   rtpPacket.setDebugLog(true);
            	   rtpPacket.write(rtpTrack, adjTimecode);
            	   lastTimecode = timestamp.get();
  				   clearPacket();
  				   
               }
            }

            // Only packets that get this far update lastSequence, so a packet that returned early
            // or threw makes the next one look like a gap.
            lastSequence = sequence.longValue();
            
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(6,"") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
    	// Registers this object as the timecode provider for RTCP events.
    	waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	/**
	 * Returns -1 until a frame is written and the RTCP time sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack,lastTimecode))
		{
			int timescale = rtpTrack.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}
		return -1;
	}
}
