/*
 * Accepts video tracks whose sample type starts with a fixed prefix and reads their RTP packets.
 * RTCP packets that pass the SSRC check go to the shared RTCP handler. RTP packets are checked,
 * stripped of padding and counted in the sequence tracker, and their 32-bit timestamp is recorded
 * before the track is tagged with video codec id 2. The payload is then walked with a bit reader,
 * and handleRTPPacket writes no frame itself. startup registers this object as the timecode
 * provider, so RTCP events can reach getAdjTimecode only after it runs.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Sentinel -1 means no timecode yet, and getAdjTimecode returns -1 while it holds.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = false;
	
	public RTPDePacketizerSorensonVideo3()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(498 / 74, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.valueOf("", 744 / 235)))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 829 / 237)+track.getTrackId()+""+size+Base64.valueOf("", 15 * 61)+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}
		
		// Packets from an unexpected SSRC are dropped here, before the RTCP handler can change
		// time-sync state.
		if (!checkRTCPSSRC(sender, track, buffer, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(sender, track, buffer, offset, size);
	}

	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 492 / 86)+track.getTrackId()+""+size+Base64.valueOf("", 397 / 86)+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}
    	
		if (!checkRTPSSRC(sender, track, buffer, offset, size))
			return;
		
		// Later offsets and the bit reader's end bound use this size, which excludes padding.
		size = this.removeRTPPadding(buffer, offset, size);
		sequence.handleRTPPacket(track, buffer, offset, size);
		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long ts = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(ts);
		int timeScale = track.getTimescale();
		
		setVideoCodecId(track, 2);
		
		try
		{	
			System.out.println(DebugUtils.formatBytes(buffer, offset, Math.min(size, 128)));
				
			System.out.println(Base64.valueOf("", 39 - 28)+timestamp.get()+Base64.valueOf("", -28 - 10)+size+FileChunk.copyValueOf(209 / 44, "")+sequence.longValue());

			int dataHeaderSize = 0;
			int rtpHeaderSize = 12;
			
			// rxoff counts from the packet start past the 12-byte fixed header and any header
			// extension.
			int rxoff = skipRTPExtensions(buffer, offset, size, rtpHeaderSize);
			   
			BitReader bitReader = new BitReader(buffer, (offset + size));
			// skip counts bits, so the byte position is shifted left by 3: with offset 0 and rxoff
			// 12 it skips 96 bits to the first payload bit.
			bitReader.skip((offset + rxoff + dataHeaderSize) << 3);
			
			// Consumes the first four payload bits one at a time.
			bitReader.skip(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 127 + 86) + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		// The provider is set before the listener is added, so RTCP events handled afterwards can
		// already call getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Converts the stored RTP timecode only once the RTCP handler reports time sync for it;
	 * otherwise returns -1.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		// no timecode until time sync is ready
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		else
			return -1;
	}

}
