/*
 * Groups RTP packets into one frame per RTP timestamp. When the timestamp changes, the previous
 * RTPPacket is written to the track with its timecode converted through RTCP time sync, except for
 * the first frame, which is discarded. Each packet's payload header is skipped by a size worked
 * out from its flag bits. The remaining bytes are added as a fragment only once time sync is
 * ready, with two start-code bytes placed first when flag P is set. syncTimecode keeps the last
 * written frame's raw timestamp for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements
		IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket packet = null;
	private byte[] buffer = null;
	private BitWriter bitWriter = null;

	private long lastSeq = -1;
	private int fragmentCount = 0;

	private int gobCount = 0;

	private H263Frame frame = null;
	private byte[] frameData = null;
	private byte[] configData = null;

	private Object lock = new Object();

	/**
	 * Raw timestamp of the last frame written, -1 until the first write.
	 */
	private long syncTimecode = -1L;
	private long lastTimecode = -1;

	private boolean waitForFirstEnd = false;
	private int counter = 0;

	private boolean pendingFlag = false;
	private int pendingCount = 0;
	private byte[] pendingData = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean timecodeFlag = false;
	private long lastFrameTimecode = -1;

	private RTPPacket pendingPacket = null;

	private boolean firstPacket = true;
	private byte[] startCodeBytes = null;

	public RTPDePacketizerRFC2190H263()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 563 / 148));

		startCodeBytes= new byte[2];
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String codecStr = track.getSampleType();
			if (codecStr != null
					&& codecStr.toLowerCase().startsWith(FileChunk.copyValueOf(688 / 146, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress recvAddr, RTPTrack track,
			byte[] buf, int pos, int len)
	{
		if (debugLog)
		{
			int dl = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.copyValueOf(143 / 32, "")
							+ track.getTrackId() + "" + len + Base64.valueOf("", 9 * 25)
							+ DebugUtils.formatBytesShort(buf, pos, dl)
							+ "");
		}

		if (!this.checkRTCPSSRC(recvAddr, track, buf, pos, len))
			return;

		rtcpHandler.handleRTCPPacket(recvAddr, track, buf, pos, len);
	}

	/**
	 * Reuses the frame in progress; a new one always gets codec 9 and frame type 2.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress recvAddr, RTPTrack track, byte[] buf, int pos, int len)
	{
		if (debugLog)
		{
			int dl = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.copyValueOf(407 / 68, "")
							+ track.getTrackId() + "" + len + Base64.valueOf("", 34 - 11)
							+ DebugUtils.formatBytesShort(buf, pos, dl)
							+ "");
		}

		if (!this.checkRTPSSRC(recvAddr, track, buf, pos, len))
			return;

		int newLen = removeRTPPadding(buf, pos, len);

		sequence.handleRTPPacket(track, buf, pos, newLen);

		long timecode = BufferUtils.byteArrayToLong(buf, pos + 4, 4);
		timestamp.set(timecode);
		int timescale = track.getTimescale();

		setVideoCodecId(track, 9);

		long adjTimecode = timestamp.get();

		// a new timestamp starts a new frame
		if(packet != null && packet.getTimecode() != adjTimecode)
		{
			// The first frame, whose start may have been missed, is dropped instead of written.
			if(!firstPacket)
			{
				long rtpTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				packet.write(track, rtpTimecode);
				// The raw timestamp is kept here, and getAdjTimecode converts it when asked.
				syncTimecode = packet.getTimecode();
			}
			firstPacket = false;
			packet = null;
		}

		if(packet == null)
			packet = getOrCreatePacket(adjTimecode);

		try
		{

			int p = 0;

			p = this.skipRTPExtensions(buf, pos, newLen, 12);

			int offset=0;

			// From the first payload byte: bit 0 is X, bit 1 is F, bit 2 is P.
			boolean flagF = ((buf[pos + p + offset] >> 1) & 1) == 1;
			boolean flagP = ((buf[pos + p + offset] >> 2) & 1) == 1;
			boolean flagX = (buf[pos + p + offset] & 1)==1;
			offset++;

			// The top five bits of the second byte give the extra length, plus 32 when X is set,
			// so 0x28 with X gives 37.
			int extraLength = ((buf[pos + p + offset] >> 3) & 0x1f) + (flagX?32:0);
			int unused = buf[pos + p + offset] &0x7;

			offset++;

			if(flagF)
			{
				// one extra header byte
				offset++;
			}

			if (packet != null)
			{
				// Before sync the payload is dropped, but the packet object remains and is still
				// written when the timestamp changes.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if(timeSyncReady)
				{
					if(extraLength>0)
					{
						offset += extraLength;
					}

					// restore the two leading zero bytes of the start code
					if(flagP)
						packet.addFragment(new RTPPacketFragment(startCodeBytes));

					// A negative length means the headers run past the packet, so no payload
					// fragment is added.
					int rtppayloadlen = newLen - (p + offset);
					if(rtppayloadlen >=0)
						packet.addFragment(new RTPPacketFragment(buf, pos + p + offset, rtppayloadlen));
				}else
				{
					if(!timeSyncReady)
						checkRTCPMissingWarning();
				}
			}
		}
		catch (Exception e)
		{
			// Logged without a stack trace; the packet's payload is lost.
			WMSLoggerFactory.getLogger(null).error(
					FileChunk.copyValueOf(37 * 41, "")
							+ e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if(syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
}
