/*
 * Reassembles audio frames from RTP packets for one track and passes them on through sendPacket,
 * while keeping an RTP timestamp anchor that getAdjTimecode converts, through the RTCP handler,
 * into a synchronized timecode. handleRTPPacket checks the SSRC and sequence continuity, then
 * appends each payload, minus its first byte, as a fragment of a pending packet. It emits that
 * packet when the RTP marker bit is set. After sequence trouble, or when the track asks to wait
 * for the first end, packets are dropped until the next marker packet. startup registers the
 * timecode listener, so RTCP-based timecodes depend on it having run.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	
	/**
	 * Tracks the RTP sequence number of each packet; its longValue() is compared with lastSequence
	 * to find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Frame being built from payload fragments, null between frames; it is cleared after sending
	 * and whenever a gap or resync throws away a partial frame.
	 */
	private RTPPacket pendingPacket = null;
	private byte[] unusedBufferC = null;
	private byte[] unusedBufferD = null;
	private Object lock = new Object();
	/**
	 * Extended RTP timestamp of the last packet accepted in order, or -1 before any such packet;
	 * getAdjTimecode converts it.
	 */
	private long timecodeAnchor = -1;
	/**
	 * Sequence value of the last accepted packet, -1 until the first one, so the first packet is
	 * never counted as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, each packet is dropped until one carrying the marker bit re-anchors the stream.
	 */
	private boolean waitForSync = false;
	/**
	 * Counts packets dropped while waiting for sync; it is read only by debug logging.
	 */
	private int frameCount = 0;
	
	@SuppressWarnings("unused")
	private boolean unusedFlagJ = false;
	@SuppressWarnings("unused")
	private int unusedCountK = 0;
	@SuppressWarnings("unused")
	private byte[] unusedBufferL = null;
	private RTCPEventHandlerGeneric timecodeListener = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so anchors keep increasing.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean unusedFlagO = false;
	@SuppressWarnings("unused")
	private long unusedTimeP = -1;
	@SuppressWarnings("unused")
	private long unusedTimeQ = -1;
	@SuppressWarnings("unused")
	private RTPPacket unusedPacketR = null;
	/**
	 * Non-contiguous packets seen since the last contiguous one; more than 30 forces a resync.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVorbis()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if(debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", -57 - -54));
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if(track.isAudio())
		{
			String mediaType = track.getSampleType();
			if(mediaType != null && mediaType.toLowerCase().startsWith(FileChunk.copyValueOf(-7 - -55, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketaddr, RTPTrack track, byte[] buf, int pos, int len)
	{
		if(debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-43 - 29, "") + track.getTrackId() + "" + len + FileChunk.copyValueOf(389 / 58, "") + DebugUtils.formatBytesShort(buf, pos, debugLen) + "");
		}

		if(!checkRTCPSSRC(socketaddr, track, buf, pos, len))
			return;
		
		rtcpHandler.handleRTCPPacket(socketaddr, track, buf, pos, len);

	}

	/**
	 * Opens a frame only when none is pending, so a frame's timecode is the timestamp of its first
	 * fragment.
	 */
	private final void startPacket(long time)
	{
		if(pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(time);
		}
	}
	
    /**
     * Builds a log prefix from the stream name, or fixed text when track is null, and the current
     * time in the system default zone and locale.
     */
    public static String logTimeContext(RTPTrack track)
    {
    	String streamName = "";
    	Date now = new Date();;
    	FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.copyValueOf(25 - -39, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	streamName = track==null ? FileChunk.copyValueOf(809 / 140, "") : track.getStream().getStreamName();
    	return streamName + Base64.valueOf("", 486 / 102) + dateFormat.format(now) + Base64.valueOf("", 50 - -8);
    }

	public void handleRTPPacket(SocketAddress socketaddr, RTPTrack track, byte[] buf, int pos, int len)
	{

		if(debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(52 - -30, "") + track.getTrackId() + "" + len + FileChunk.copyValueOf(63 - 34, "") + DebugUtils.formatBytesShort(buf, pos, debugLen) + "");
		}
		
		// Packets from an unexpected SSRC are ignored before any state changes.
		if(!checkRTPSSRC(socketaddr, track, buf, pos, len))
			return;
		
		len = removeRTPPadding(buf, pos, len);
		sequence.handleRTPPacket(track, buf, pos, len);
		// Bytes 4-7 of the RTP header hold the 32-bit timestamp.
		long time = BufferUtils.byteArrayToLong(buf, pos + 4, 4);
		timestamp.set(time);

		setVideoCodecId(track, 8);

		try
		{
			// Payload starts after the 12-byte fixed RTP header and moves further past any header
			// extension.
			int offset = 12;
			offset = skipRTPExtensions(buf, pos, len, offset);

			// The marker bit is the top bit of the second header byte; here it ends a frame.
			int m = buf[pos + 1];
			boolean marker = ((m >> 7) & 0x01) == 1;
			
			// The marker packet itself is also dropped; the packet after it is then compared
			// against the marker's sequence.
			if(waitForSync)
			{
				if(marker)
				{
					timecodeAnchor = timestamp.get();
					lastSequence = sequence.longValue();
					waitForSync = false;
				}				

				frameCount++;
				pendingPacket = null;
				if(debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.valueOf("", -43 - -1) + frameCount);
				
				return;
			}
			
			long seqNew = sequence.longValue();
			
			// A backward or repeated sequence is dropped with no state change, and a forward jump
			// resyncs at once. After more than 30 non-contiguous packets either kind resyncs.
			// Example: with last 100, new 98 is dropped, while new 103 discards the partial frame
			// and waits for a marker.
			if(lastSequence != -1 && lastSequence + 1 != seqNew)
			{
				gapCount++;
				if(gapCount > 30)
				{
					waitForSync=true;
					frameCount=0;
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.copyValueOf(127 + 66, "") + seqNew + FileChunk.copyValueOf(61 - 13, "") + lastSequence + Base64.valueOf("", 389 / 58) + gapCount);
					
				}
				else if(seqNew <= lastSequence)
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.copyValueOf(1644 / 243, "") + seqNew + FileChunk.copyValueOf(8 + 47, "") + lastSequence + Base64.valueOf("", 1508 / 236)+ gapCount);
					
					return;
				}
				else
				{
					waitForSync=true;
					frameCount=0;
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.copyValueOf(39 * 31, "") + seqNew + FileChunk.copyValueOf(-11 + 88, "") + lastSequence + FileChunk.copyValueOf(-19 - 26, "") + gapCount);
					
				}

				if(waitForSync)
				{
					// Drops the partial frame, which can't be completed across a gap, and measures
					// later packets from the current sequence.
					pendingPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}
			
			// Reached only for the first packet or one directly following lastSequence; gap
			// counting restarts.
			timecodeAnchor = timestamp.get();
			lastSequence = sequence.longValue();
			gapCount=0;
			
			int payloadLength = 0;
			
			// A payload needs the one-byte payload header plus at least one data byte; a
			// header-only packet adds nothing and, even with the marker set, does not send the
			// pending frame.
			if (offset < len)
			{
				// payload header byte, skipped
				int pl = buf[pos + offset++];

				if (offset < len)
				{
					startPacket(timestamp.get());
					payloadLength = len - offset;

					// The fragment points into the caller's buffer at the payload position.
					RTPPacketFragment fragment = new RTPPacketFragment(buf, pos + offset, payloadLength);
					pendingPacket.addFragment(fragment);

					if (marker)
					{
						if (pendingPacket != null)
							sendPacket(track, pendingPacket, false);
						pendingPacket = null;
					}
				}
			}

		} catch(Exception e)
		{
            // A parsing failure is logged and the packet is dropped; pendingPacket keeps whatever
            // fragments it had.
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.copyValueOf(47 * 3, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The track decides whether to wait for sync from the start; the listener is bound to this
	 * object so RTCP events can read getAdjTimecode.
	 */
	public void startup(RTPTrack track)
	{
		waitForSync = track.isWaitForFirstEnd();
		timecodeListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler,track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and the RTCP handler reports sync ready for that
	 * anchor; after that it converts the anchor using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if(timecodeAnchor != -1 && rtcpHandler.isTimeSyncReady(track, timecodeAnchor))
		{
			return rtcpHandler.convertTimeSyncTimecode(timecodeAnchor,track.getTimescale());
		}
		
		return -1;
	}	
}
