/*
 * Turns H.264 RTP payloads into frames whose NAL units each carry a 4-byte big-endian length
 * prefix, with one RTPPacket per RTP timestamp. handleRTPPacket drives the work: it builds frames
 * from single NAL units, STAP-A aggregates and FU-A fragments. When the timestamp changes, the
 * frame built so far is finished with flushFragmentHeader and passed to sendPacket. sendPacket
 * holds each frame back by one, so a following frame with an earlier timecode can rewrite the held
 * frame's timecode and time offset. A sequence gap switches to a state that drops packets until
 * one carries the marker bit, and getAdjTimecode reports the last accepted timestamp through the
 * RTCP time sync.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Tracks each packet's sequence number; its longValue is compared with lastSequence to detect
	 * gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being built for the current timestamp; null between frames and created lazily by
	 * startPacket.
	 */
	private RTPPacket packet = null;
	private byte pendingBuffer[] = null;
	private byte spareBuffer[] = null;
	private Object lock = new Object();
	/**
	 * -1 until a packet is accepted; getAdjTimecode returns -1 while it stays so.
	 */
	private long lastTimecode = -1L;
	/**
	 * -1 means no packet accepted yet, which skips the gap check for the first packet.
	 */
	private long lastSequence = -1L;

	/**
	 * While true, every packet is counted and discarded until one with the marker bit arrives.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPackets = 0;
	private boolean unusedFlag = false;

	/**
	 * Running byte count of the FU-A NAL unit being reassembled, including its rebuilt one-byte
	 * header.
	 */
	private int fragmentSize = 0;
	/**
	 * Five-byte prefix already added to the frame: four length bytes patched later by
	 * flushFragmentHeader, then the rebuilt NAL header.
	 */
	private byte fragmentHeader[] = null;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	/**
	 * Holds each packet's 32-bit RTP timestamp; its get() value is what frames are keyed on.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Sticky: once the track reports codec config, the track is not asked again.
	 */
	private boolean configFound = false;

	/**
	 * Timecode of the last frame released downstream; -1 until one is sent.
	 */
	private long prevTimecode = -1L;
	private long lastTimestamp = -1L;

	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Consecutive out-of-order packets; reset to zero by every accepted in-order packet.
	 */
	private int sequenceErrors = 0;
	
	private WMSLoggingThrottle log = new WMSLoggingThrottle();
	private boolean useStartCodes = false;
	
    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
    	super.init(rtpContext, dePacketizerItem);
    	
		// The current value is the default, so start-code mode stays off unless the property
		// enables it.
		useStartCodes = properties.getPropertyBoolean(FileChunk.copyValueOf(3135,""), useStartCodes);
    	
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(493,""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte packetBuffer[], int off, int len)
	{
		if (debugLog)
		{
			int size = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(465,"") + rtpTrack.getTrackId() + "" + len + Base64.valueOf("",1715) + DebugUtils.formatBytesShort(packetBuffer, off, size) + "");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, packetBuffer, off, len))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, packetBuffer, off, len);
	}
    
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!configFound)
			configFound = rtpTrack.isCodecConfig();
		return configFound;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * FU-A length prefixes are unknown until the last fragment, so the header already in the frame
	 * is patched in place here. For example, fragmentSize 1401 becomes 00 00 05 79. This must run
	 * before another NAL is appended or the frame is sent, or that prefix keeps its zero-filled
	 * bytes.
	 */
	private final void flushFragmentHeader()
	{
		if (fragmentHeader != null)
		{
			fragmentHeader[0] = (byte) (fragmentSize >> 24 & 255);
			fragmentHeader[1] = (byte) (fragmentSize >> 16 & 255);
			fragmentHeader[2] = (byte) (fragmentSize >> 8 & 255);
			fragmentHeader[3] = (byte) (fragmentSize >> 0 & 255);
		}
		fragmentHeader = null;
		fragmentSize = 0;
	}

	/**
	 * Only the first call per frame creates the packet, so the frame keeps the timecode of its
	 * first packet.
	 */
	private final void startPacket(long timecode)
	{
		if (packet == null)
		{
			int frameType = 1;
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(7);
			packet.setFrameType(frameType);
			packet.setTimecode(timecode);
		}
	}

	/**
	 * Builds the prefix for debug lines: the stream name (or fixed text when the track is null)
	 * followed by the formatted current time.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String streamName = "";
		Date now = new Date();
		FastDateFormat format = FastDateFormat.getInstance(FileChunk.copyValueOf(84,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (rtpTrack == null ? FileChunk.copyValueOf(-117,"") : rtpTrack.getStream().getStreamName()) + Base64.valueOf("",4) + format.format(now) + FileChunk.copyValueOf(407,"");
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte packetBuffer[], int off, int len)
	{
		if (debugLog)
		{
			int size = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("",24) + rtpTrack.getTrackId() + "" + len + Base64.valueOf("",301) + DebugUtils.formatBytesShort(packetBuffer, off, size) + "");
		}

		if (!checkRTPSSRC(socketAddress, rtpTrack, packetBuffer, off, len))
			return;

		// From here on, packetSize is the usable length after the padding is removed.
		int packetSize = removeRTPPadding(packetBuffer, off, len);

		sequence.handleRTPPacket(rtpTrack, packetBuffer, off, packetSize);

		// Bytes 4 to 7 of the RTP header hold the timestamp.
		long currentTimecode = BufferUtils.byteArrayToLong(packetBuffer, off + 4, 4);
		timestamp.set(currentTimecode);

		setVideoCodecId(rtpTrack, 7);

		try
		{
			// A new timestamp marks a frame boundary. The previous frame is closed and sent before
			// anything from this packet is used, even if this packet is dropped later.
			if (timestamp.get() != lastTimestamp)
			{
				if (packet != null)
				{
					flushFragmentHeader();
					sendPacket(rtpTrack, packet, false);
				}
				packet = null;
				lastTimestamp = timestamp.get();
			}

			int headerSize = 12;
			
			// buffOffset is the payload start relative to off, just after the 12-byte fixed header
			// and any extension.
			int buffOffset = skipRTPExtensions(packetBuffer, off, packetSize, headerSize);

			// The marker bit is the top bit of the second RTP header byte.
			boolean m = ((packetBuffer[off + 1] >> 7) & 0x01) == 1;

			// The marker packet is dropped too; its sequence seeds lastSequence, so the next
			// packet is checked against it.
			if (waitForFirstEnd)
			{
				if (m)
				{
					lastTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				skippedPackets++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.copyValueOf(-47,"") + skippedPackets);
			}
			else
			{

				long currentSequence = sequence.longValue();

				// Example: lastSequence 100. Current 103 is a forward gap and starts a resync,
				// while current 99 is late and dropped. Once more than 30 mismatches occur in a
				// row, a resync starts in either direction.
				if (lastSequence != -1 && lastSequence + 1 != currentSequence)
				{
					sequenceErrors++;
					if (sequenceErrors > 30)
					{
						waitForFirstEnd = true;
						skippedPackets = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.valueOf("",-42) + currentSequence + Base64.valueOf("",151) + lastSequence + Base64.valueOf("",14) + sequenceErrors);
					}
					else if (currentSequence > lastSequence)
					{
						waitForFirstEnd = true;
						skippedPackets = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.copyValueOf(57,"") + currentSequence + Base64.valueOf("",43) + lastSequence + Base64.valueOf("",11) + sequenceErrors);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.copyValueOf(105,"") + currentSequence + Base64.valueOf("",1665) + lastSequence + Base64.valueOf("",2501) + sequenceErrors);
						// lastSequence stays unchanged, so the next in-order packet still passes
						// the check.
						return;
					}
					// A resync also discards the partial frame and records this sequence as the
					// reference.
					if (waitForFirstEnd)
					{
						packet = null;
						lastSequence = sequence.longValue();
						return;
					}
				}

				lastTimecode = timestamp.get();
				lastSequence = sequence.longValue();
				sequenceErrors = 0;

				// An empty payload appends nothing, but the sequence bookkeeping above still
				// counts it as accepted.
				if (buffOffset < packetSize)
				{
					
					if(useStartCodes)
					{
						// create a packet to hold the current timecode
						startPacket(timestamp.get());
						// The whole payload is kept as it is; sendPacket converts start codes to
						// length prefixes.
						RTPPacketFragment fragment = new RTPPacketFragment(packetBuffer, off + buffOffset, packetSize - buffOffset);
						packet.addFragment(fragment);
						return;
					}
					
					// The low five bits of the first payload byte give the NAL type.
					int nalType = packetBuffer[off + buffOffset + 0] & 0x1f; //	NAL Type

					if (nalType == 30)
					{
						// skip a 12-byte prefix in front of the real NAL header
						buffOffset += 12;
						if (buffOffset >= packetSize)
							return;
						nalType = packetBuffer[off + buffOffset + 0] & 0x1f; //	NAL Type
					}

					// Example: a 1200-byte NAL unit is stored as 00 00 04 B0 followed by the 1200
					// bytes, including its NAL header byte.
					if (nalType >= 0 && nalType <= 23)
					{
						// single NALU
						int nalSize = packetSize - buffOffset;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(60,"") + m + Base64.valueOf("",120) + timestamp.get() + FileChunk.copyValueOf(399,"") + nalSize);

						if (nalSize > 0)
						{
							startPacket(timestamp.get());
							
							// This closes any unfinished FU-A unit before a new NAL unit starts.
							flushFragmentHeader();
												
							byte nalSizeBuffer[] = new byte[4];
							nalSizeBuffer[0] = (byte) (nalSize >> 24 & 255);
							nalSizeBuffer[1] = (byte) (nalSize >> 16 & 255);
							nalSizeBuffer[2] = (byte) (nalSize >> 8 & 255);
							nalSizeBuffer[3] = (byte) (nalSize >> 0 & 255);

							RTPPacketFragment fragment = new RTPPacketFragment(nalSizeBuffer, 0, nalSizeBuffer.length);
							packet.addFragment(fragment);

							fragment = new RTPPacketFragment(packetBuffer, off + buffOffset, packetSize - buffOffset);
							packet.addFragment(fragment);
						}
					}
					else if (nalType == 24)
					{
						// STAP-A
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(3245,"") + m + FileChunk.copyValueOf(30,"") + timestamp.get());

						// After the one-byte STAP-A header come repeated 2-byte sizes, each
						// followed by a NAL unit. For example, payload 1+2+10+2+5 gives
						// packetUnits 19, and consumed goes 0, 12, 19, then stops.
						int consumed = 0;
						int packetUnits = packetSize - buffOffset;
						int mtapOffset = buffOffset + 1;
						packetUnits--;

						do
						{
							int unitSize = packetUnits - consumed;
							// Fewer than two bytes left cannot hold a size field.
							if (unitSize < 2)
							{
								break;
							}

							int nalUnitSize = BufferUtils.byteArrayToInt(packetBuffer, off + mtapOffset + consumed, 2);
							if (nalUnitSize == 0)
							{
								break;
							}

							consumed += 2;
							// An oversized unit pushes consumed past packetUnits, so the loop ends
							// without reading beyond the payload.
							if (nalUnitSize <= 0 || nalUnitSize > (packetUnits - consumed))
							{
								consumed += nalUnitSize;
								continue;
							}

							nalType = packetBuffer[off + mtapOffset + consumed] & 0x1f;

							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-2,"") + m + Base64.valueOf("",28) + timestamp.get() + FileChunk.copyValueOf(1131,"") + nalUnitSize);

							// Units of type 0, 14 or 24 and above are skipped but still counted in
							// consumed.
							if (nalType >= 1 && nalType <= 23 && nalType != 14)
							{
								
								startPacket(timestamp.get());
								
								flushFragmentHeader();
													
								byte nalSizeBuffer[] = new byte[4];
								nalSizeBuffer[0] = (byte) (nalUnitSize >> 24 & 255);
								nalSizeBuffer[1] = (byte) (nalUnitSize >> 16 & 255);
								nalSizeBuffer[2] = (byte) (nalUnitSize >> 8 & 255);
								nalSizeBuffer[3] = (byte) (nalUnitSize >> 0 & 255);

								RTPPacketFragment fragment = new RTPPacketFragment(nalSizeBuffer, 0, nalSizeBuffer.length);
								packet.addFragment(fragment);

								fragment = new RTPPacketFragment(packetBuffer, off + mtapOffset + consumed, nalUnitSize);
								packet.addFragment(fragment);
								
							}

							consumed += nalUnitSize;

						}
						while (consumed < packetUnits);

					}
					else if (nalType == 28)
					{
						// Fragmentation unit
						if (buffOffset + 1 < packetSize)
						{
							// The second payload byte is the FU header; its top bit marks the
							// first fragment.
							boolean startBit = ((packetBuffer[off + buffOffset + 1] >> 7) & 0x01) == 1;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("",555) + m + Base64.valueOf("",3) + timestamp.get() + FileChunk.copyValueOf(513,"") + startBit);

							startPacket(timestamp.get());

							if (startBit)
							{

								flushFragmentHeader();

								int indicator = packetBuffer[off + buffOffset + 0] & 0xff;
								int header = packetBuffer[off + buffOffset + 1] & 0xff;
								nalType = header & 0x1f;

								// The original NAL header is rebuilt from the F and NRI bits of
								// the FU indicator and the type bits of the FU header.
								int nalHeader = (indicator & 0xe0) | (header & 0x1f);

								fragmentHeader = new byte[5];
								// The size counts the rebuilt header byte plus the data after the
								// two FU bytes. Three 1000-byte FU packets give 999 + 998 + 998 =
								// 2995.
								fragmentSize = packetSize - buffOffset - 2 + 1;
								fragmentHeader[4] = (byte) (nalHeader & 0xff);

								RTPPacketFragment fragment = new RTPPacketFragment(fragmentHeader, 0, fragmentHeader.length);
								packet.addFragment(fragment);

							}
							else
							{
								fragmentSize += (packetSize - buffOffset - 2);
							}

							// Fragment data starts after the FU indicator and FU header.
							RTPPacketFragment fragment = new RTPPacketFragment(packetBuffer, off + buffOffset + 2, packetSize - buffOffset - 2);
							packet.addFragment(fragment);						
							
						}

					}
					else if (nalType == 25)
					{
						// STAP-B
						if (log.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.copyValueOf(130,""));
					}
					else if (nalType == 26)
					{
						// MTAP16
						if (log.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.valueOf("",625));
					}
					else if (nalType == 27)
					{
						// MTAP24
						if (log.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.valueOf("",77));
					}
					else if (nalType == 29)
					{
						// FU-B
						if (log.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.copyValueOf(1365,""));
					}

				}

			}

		}
		catch (Exception e)
		{
			// Any state already updated for this packet is kept; the rest of the packet is
			// dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.copyValueOf(189,"") + e.toString());
			e.printStackTrace();
		}
	}

    public void startup(RTPTrack rtpTrack)
	{
    	// Taking the flag from the track can make decoding start only at a marker packet.
    	waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

    public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet is accepted and the RTCP time sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			int timescale = rtpTrack.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}
		return -1;
	}

    /**
     * Example: held frame at 3000, new frame at 1500, prevTimecode 0. newAdj is (0+1500)/2 = 750,
     * so the held frame leaves with timecode 750 and offset conv(3000) - conv(750). The new frame
     * itself is never changed.
     */
    @Override
    protected void sendPacket(RTPTrack rtpTrack, RTPPacket newPacket, boolean isFlush)
	{
		// Conversion happens before buffering, so the held frame is already length-prefixed.
		if (useStartCodes)
			newPacket.h264StartCodesToLengths();
		
		RTPPacket currPacket = null;
		if (pendingPacket != null)
		{
			currPacket = pendingPacket;

			long currTimecode = currPacket.getTimecode();
			long newTimecode = newPacket.getTimecode();
			if (newTimecode < currTimecode)
			{
				long newAdjTimecode = newTimecode;
				long currAdjTimecode = currTimecode;
				if (prevTimecode != -1)
				{
					newAdjTimecode = (prevTimecode + newTimecode) / 2;
				}

				int timescale = rtpTrack.getTimescale();

				long newAdjRtcpTimecode = rtcpHandler.convertTimeSyncTimecode(newAdjTimecode, timescale);
				long currAdjRtcpTimecode = rtcpHandler.convertTimeSyncTimecode(currAdjTimecode, timescale);

				long adjTimecode = newAdjTimecode;
				long adjTimeoffset = currAdjRtcpTimecode - newAdjRtcpTimecode;
				currPacket.setTimecode(adjTimecode);
				currPacket.setTimeoffset(adjTimeoffset);
			}
		}

		pendingPacket = newPacket;

		if (currPacket != null)
		{
			// The released frame's timecode, adjusted or not, becomes the base for the next
			// averaging.
			prevTimecode = currPacket.getTimecode();
			super.sendPacket(rtpTrack, currPacket, isFlush);
		}
	}	
}
