/*
 * Reassembles VP8 video frames from RTP packets and hands each finished frame to sendPacket in the
 * video base. Packets pass the SSRC check, lose RTP padding, and update the sequence tracker and
 * timestamp. They are then appended as fragments to the pending RTPPacket until one carries the
 * RTP marker bit, which closes the frame. A sequence gap discards the partial frame and switches
 * to waiting mode, where packets are dropped until the next marker; late or repeated packets are
 * dropped on their own. keyTimecode, refreshed on each accepted in-order packet, feeds
 * getAdjTimecode for RTCP events once startup has registered this object.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	
	public static final int FLAGS_ISFIRST = 128;
	public static final int FLAGS_ISLAST = 64;
	public static final int FLAGS_ISKEY = 1;
	
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames and after any discard.
	 */
	private RTPPacket packet = null;
	private byte[] codecConfig = null;
	private byte[] codecConfigBackup = null;
	private Object lock = new Object();
	/**
	 * -1 until the first packet is accepted or a wait ends, and getAdjTimecode returns -1 while it
	 * holds.
	 */
	private long keyTimecode = -1;
	/**
	 * Sequence number of the last packet taken into account; -1 means the next packet skips the
	 * gap check.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every packet is dropped until one carries the marker bit.
	 */
	private boolean waitingForKeyFrame = false;
	private int droppedCount = 0;
	private boolean discardFrame = false;
	private int frameCounter = 0;
	private byte[] codecConfigLast = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean initialized = false;
	private long lastTimecode = -1;
	private long lastKeyTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts gaps since the last in-order packet and is reset to 0 on each one.
	 */
	private int lostPacketCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVP8()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 45 * 37));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.copyValueOf(316 / 93, "")))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-11 - 18, "")+track.getTrackId()+""+size+Base64.valueOf("", 53 * 43)+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}
		
		if (!checkRTCPSSRC(sender, track, buffer, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(sender, track, buffer, offset, size);
	}
	
	/**
	 * Creates a packet only if none is pending, so fragments of the same frame accumulate in it;
	 * frame type starts as 2 and becomes 1 for key frames.
	 */
	private final void startPacket(long timecode)
	{
		if(packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or a fixed text when track is null, followed by
	 * the current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String streamName = "";
		Date d = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(Base64.valueOf("", 880 / 170), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? Base64.valueOf("", 1231 / 187) : track.getStream().getStreamName()) + Base64.valueOf("", 59 - -58) + formatter.format(d) + Base64.valueOf("", 1323 / 226); 
	}

	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(53 - -38, "")+track.getTrackId()+""+size+FileChunk.copyValueOf(35 + 87, "")+DebugUtils.formatBytesShort(buffer, offset, debugSize)+"");
		}
    	
		if (!checkRTPSSRC(sender, track, buffer, offset, size))
			return;
		
		size = this.removeRTPPadding(buffer, offset, size);
		sequence.handleRTPPacket(track, buffer, offset, size);
		long ts = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(ts);
		
		setVideoCodecId(track, 8);
		
		try
		{				
			int rtpHeaderSize = 12;
			int rxoff = skipRTPExtensions(buffer, offset, size, rtpHeaderSize);
			
			// RTP marker bit
			int remark = buffer[offset + 1];
			// The byte is sign-extended, so the mask after the shift is required: 0xE0 becomes
			// -32, shifts to -1 and masks to 1, while 0x60 gives 0.
			remark >>= 7;
			remark &= 1;
			boolean isFrameFinished = remark == 1;
			
			byte[] dataBuffer = buffer;
			
			if(waitingForKeyFrame)
			{
				// The marker ends the wait: this packet is still dropped, but its sequence is
				// recorded so the next packet, which starts a new frame, passes the gap check.
				if(isFrameFinished)
				{
					keyTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForKeyFrame = false;
				}

				droppedCount++;
				packet = null;
				if(debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.copyValueOf(62 + 118, "") + droppedCount);
			}
			else
			{
				long seq = sequence.longValue();
				
				// Any sequence other than the previous one plus one counts as a gap. With
				// lastSequence 100, seq 103 discards the frame and starts waiting, while seq 99 is
				// dropped and leaves lastSequence at 100.
				if(lastSequence != -1 && lastSequence + 1 != seq)
				{
					boolean bWaitForKey = true;
					lostPacketCount++;
					// Late packets return before the count is reset, so past 30 gaps with no
					// in-order packet between them even a late packet starts waiting mode instead
					// of being dropped alone.
					if (lostPacketCount > 30)
					{
						// more than 30 gaps in a row: wait for the end of a frame
						waitingForKeyFrame = true;
						droppedCount = 0;

						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.copyValueOf(-23 - 35, "") + seq + Base64.valueOf("", 50 - 13) + lastSequence + Base64.valueOf("", 20 - 45) + lostPacketCount);
					}
					else
					{
						// late or repeated packet: drop it
						if (seq <= lastSequence)
						{
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.valueOf("", 37 + 66) + seq + Base64.valueOf("", 1017 / 249) + lastSequence + FileChunk.copyValueOf(198 / 62, "") + lostPacketCount);
							return;
						}
						
						waitingForKeyFrame = true;
						droppedCount = 0;
											
						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.valueOf("", -35 - -15) + seq + Base64.valueOf("", 108 - 32) + lastSequence + Base64.valueOf("", 39 * 61) + lostPacketCount);	
					}
					
					if (bWaitForKey)
					{
						// The partial frame is abandoned because fragments between the two
						// sequence numbers are missing.
						packet = null;
						
						// catch up the sequence so if another one comes in missing it isn't flagged as a gap
						lastSequence = sequence.longValue();
						return;
					}
				}
				
				// Each accepted in-order packet refreshes keyTimecode and clears the gap count.
				keyTimecode = timestamp.get();
				lastSequence = sequence.longValue();
				lostPacketCount = 0;

				int rxoffcount = rxoff;
				// rxoffcount indexes from offset; a packet with no payload past the header is
				// skipped, and one with only the first payload byte adds nothing.
				if ( rxoffcount < size )
				{					
					byte vp8info = buffer[offset + rxoffcount];
					rxoffcount++;
					
					// Bit 0 of the first payload byte marks a key frame, and that byte is not
					// copied into the fragment.
					boolean isKeyframe = (vp8info & 1) == 1;
					
					if (rxoffcount < size )
					{
						startPacket(timestamp.get());
						
						RTPPacketFragment fragment = new RTPPacketFragment(dataBuffer, offset + rxoffcount, size - rxoffcount);
						packet.addFragment(fragment);
						
						// Key-frame status comes from the last packet of the frame, the one
						// carrying the marker.
						if (isFrameFinished)
						{
							if(packet != null)
							{
								if(isKeyframe)
									packet.setFrameType(1);
								// Frame type 1 marks the key frame; the isKeyframe argument passed
								// on is false.
								sendPacket(track, packet, false);
							}
							packet = null;					
						}
					}
				}	
			}
		}
		catch(Exception e)
		{
			// Errors are logged and the next packet is processed normally; any pending frame stays
			// in place.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.valueOf("", 831 / 173) + e.toString());
			e.printStackTrace();			
		}
	}
		
	public void startup(RTPTrack track)
	{
		// When the track asks to wait for the first end, packets are dropped until the first
		// marker bit.
		waitingForKeyFrame = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Uses keyTimecode from the last accepted packet and returns -1 until it is set and time sync
	 * is ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		// no timecode until time sync is ready
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyTimecode))
			return rtcpHandler.convertTimeSyncTimecode(keyTimecode, track.getTimescale());
		else
			return -1;
	}

}
