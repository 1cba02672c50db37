/*
 * Rebuilds whole video frames from RTP packets that start with a four-byte payload header carrying
 * key-frame, payload-description and extra-header flags, and takes the codec configuration from an
 * embedded sample description. handleRTPPacket strips padding and extensions, records the sequence
 * number and 32-bit timestamp, and collects payload descriptions from consecutive packets in
 * pendingConfig until an end flag. It then passes them to parsePayloadDescription, which finds a
 * child box and stores its body through setCodecConfig. The remaining payload bytes become
 * fragments of one RTPPacket per frame, which is sent when the marker bit arrives. Sequence gaps
 * flush or drop the frame and can force a wait for the next marker, and startup registers this
 * object as timecode provider so getAdjTimecode can convert frameTimecode once RTCP sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements
		IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Supplies the current packet's sequence number through longValue for the gap checks against
	 * lastSequence and pendingConfigSeq.
	 */
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Frame being assembled; null between frames and while waiting for a marker.
	 */
	private RTPPacket packet = null;
	/**
	 * Payload-description bytes gathered so far, without their four-byte description headers;
	 * pendingConfigSeq is the sequence of the last packet that added to it, or -1 when nothing is
	 * pending.
	 */
	private byte[] pendingConfig = null;
	private long pendingConfigSeq = -1;

	/**
	 * Held only by setCodecConfig; isCodecConfig reads and sets codecConfigReady without it.
	 */
	private Object lock = new Object();

	/**
	 * Timestamp of the last accepted packet, -1 until one is accepted; getAdjTimecode converts it.
	 */
	private long frameTimecode = -1;
	private long lastSequence = -1;

	/**
	 * While true every packet is discarded until one with the marker bit sets the baseline;
	 * startup replaces this default with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Fed each packet's 32-bit RTP timestamp; its get() value is used as the frame timecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Latches to true once a configuration is known, either from parsing or from the track.
	 */
	private boolean codecConfigReady = false;

	public RTPDePacketizerQuicktimeH264()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(42 - -20, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String codecStr = track.getSampleType();
			// Matches by a case-insensitive prefix of the track's sample type.
			if (codecStr != null && codecStr.toLowerCase().startsWith(FileChunk.copyValueOf(41 - 38, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress recvAddr, RTPTrack track, byte[] buf, int pos, int len)
	{
		if (debugLog)
		{
			int dl = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(51 * 49, "") + track.getTrackId() + "" + len + Base64.valueOf("", 3 * 13) + DebugUtils.formatBytesShort(buf, pos, dl) + "");
		}

		// RTCP from an unexpected source is dropped before it reaches the shared handler.
		if (!this.checkRTCPSSRC(recvAddr, track, buf, pos, len))
			return;

		rtcpHandler.handleRTCPPacket(recvAddr, track, buf, pos, len);
	}

	public void setCodecConfig(RTPTrack track, byte[] data, int pos, int len)
	{
		synchronized(lock)
		{
			// The stored configuration is a separate array and does not alias data.
			byte[] buf = new byte[len];
			System.arraycopy(data, pos, buf, 0, len);
			track.setCodecConfig(buf);
			codecConfigReady = true;
		}
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once true the track is no longer asked, so later packets skip description collection.
		if(!codecConfigReady)
			codecConfigReady = track.isCodecConfig();
		return codecConfigReady;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	public static String logTimeContext(RTPTrack track)
	{
		String dateStr = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.valueOf("", 121 - 104), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		dateStr = fdf.format(now);
		return (track == null?Base64.valueOf("", 502 / 95):track.getStream().getStreamName()) + FileChunk.copyValueOf(245 / 65, "") + dateStr + FileChunk.copyValueOf(53 * 51, "");
	}

	/**
	 * Returns at once unless the first four bytes equal a fixed type; then walks entries from
	 * offset 8, each with a 2-byte length and 2-byte type, advancing by length + 4.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] data)
	{
		String blobType = "";
		if(data.length >= 4)
			blobType = BufferUtils.byteArrayToString(data, 0, 4);
		if(!blobType.equals(Base64.valueOf("", 29 * 39)))
			return;

		boolean exitflag = false;

		int pos = 8;
		while (pos < data.length && !exitflag)
		{
			int entryLength = BufferUtils.byteArrayToInt(data, pos, 2);
			String entryType = BufferUtils.byteArrayToString(data, pos + 2, 2);
			try
			{
				if (entryType.equals(FileChunk.copyValueOf(32 + 68, "")))
				{
					int boxPos = pos + 4;
					// boxEnd is the box start plus its own 4-byte size, which bounds the child
					// walk below.
					int boxEnd = boxPos + BufferUtils.byteArrayToInt(data, boxPos, 4);
					if (BufferUtils.byteArrayToString(data, boxPos + 4, 4).equals(FileChunk.copyValueOf(59 * 51, "")))
					{
						int descPos = boxPos + 8;

						// skip the fixed-size fields in front of the length-prefixed string
						int descOffset = 8;
						descOffset += 4;
						descOffset += 4;
						descOffset += 4;
						descOffset += 4;
						descOffset += 2;
						descOffset += 2;
						descOffset += 4;
						descOffset += 4;
						descOffset += 4;
						descOffset += 2;

						int stringLength = BufferUtils.byteArrayToInt(data, descPos + descOffset, 1);
						BufferUtils.byteArrayToString(data, descPos + descOffset + 1, stringLength);
						descOffset += stringLength + 1;
						descOffset += 30;

						// walk the child boxes until the end of the enclosing box
						int childPos = descPos + descOffset;
						do
						{
							// Each child starts with a 4-byte size that includes its 8-byte
							// header.
							int childSize = BufferUtils.byteArrayToInt(data, childPos, 4);
							if (childSize == 0)
								break;
							// A size below 8 or past the buffer end stops the walk, so a bad size
							// cannot loop forever or read beyond data.
							if (childSize < 8 || childSize > data.length - childPos)
								break;
							if (BufferUtils.byteArrayToString(data, childPos + 4, 4).equals(Base64.valueOf("", 504 / 87)))
								setCodecConfig(track, data, childPos + 8, childSize - 8);
							childPos += childSize;
						}
						while (childPos < boxEnd);
					}
				}
			}
			catch (Exception e)
			{
				// A failure inside one entry is logged and the loop still moves on to the next
				// entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.valueOf("", 160 / 40) + e.toString());
				e.printStackTrace();
			}
			pos += entryLength + 4;
			// Stops once the bytes left cannot hold more than an entry header.
			if ((pos + 4) >= data.length)
				exitflag = true;
		}
	}

	public void handleRTPPacket(SocketAddress recvAddr, RTPTrack track, byte[] buf, int pos, int len)
	{
		if (debugLog)
		{
			int dl = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 48 + 90) + track.getTrackId() + "" + len + FileChunk.copyValueOf(24 - 59, "") + DebugUtils.formatBytesShort(buf, pos, dl) + "");
		}

		if (!this.checkRTPSSRC(recvAddr, track, buf, pos, len))
			return;

		// newLen excludes RTP padding and bounds every later payload read.
		int newLen = removeRTPPadding(buf, pos, len);

		sequence.handleRTPPacket(track, buf, pos, newLen);

		// Bytes 4 to 7 of the RTP header hold the timestamp.
		long timecode = BufferUtils.byteArrayToLong(buf, pos + 4, 4);
		timestamp.set(timecode);

		// Codec id 7 matches the codec set on each assembled packet.
		setVideoCodecId(track, 7);

		try
		{
			// The marker bit, the top bit of the second header byte, ends a frame.
			boolean markerFlag = (buf[pos + 1] >> 7 & 1) == 1;

			// p is the distance from pos to the payload header, past the 12-byte fixed header and
			// any extensions.
			int p = skipRTPExtensions(buf, pos, newLen, 12);

			int headerLen = 4;

			// Bit 1 of the first payload-header byte marks a key frame, bit 0 a payload
			// description, and the top bit of the second byte an extra header.
			int nri = (buf[pos + p + 0] >> 2) & 3;
			boolean keyFrameFlag = ((buf[pos + p + 0] >> 1) & 1) == 1;
			boolean payloadDescFlag = (buf[pos + p + 0] & 1) == 1;
			boolean aBit = ((buf[pos + p + 1] >> 7) & 1) == 1;
			boolean rBit = ((buf[pos + p + 2] >> 7) & 1) == 1;

			int offset = 0;

			// payload description, possibly spread over several packets
			if (payloadDescFlag)
			{
				boolean sFlag = (buf[pos + p + headerLen + 0] >> 7 & 1) == 1;
				boolean cFlag = (buf[pos + p + headerLen + 0] >> 6 & 1) == 1;
				boolean startFlag = (buf[pos + p + headerLen + 0] >> 5 & 1) == 1;
				boolean endFlag = (buf[pos + p + headerLen + 0] >> 4 & 1) == 1;
				// The 16-bit length is padded up to a multiple of four, so 37 gives 3 bytes of
				// padding and a size of 40, while 40 gives none.
				int descLen = ((buf[pos + p + headerLen + 2] & 0xff) << 8) + (buf[pos + p + headerLen + 3] & 0xff);
				int descPadding = 4 - descLen % 4;
				if (descPadding == 4)
					descPadding = 0;
				int descSize = descLen + descPadding;
				// A description too short for its header or running past the payload drops the
				// whole packet.
				if (descSize < 4 || p + headerLen + descSize > newLen)
					return;

				// Descriptions are collected only while no configuration is known, but their size
				// is skipped either way.
				if (!isCodecConfig(track))
				{
					if (startFlag)
					{
						pendingConfig = new byte[descSize - 4];
						System.arraycopy(buf, pos + p + headerLen + 4, pendingConfig, 0, pendingConfig.length);
						pendingConfigSeq = sequence.longValue();
					}
					else if (pendingConfig != null && pendingConfigSeq != -1 && sequence.longValue() == pendingConfigSeq + 1)
					{
						// A continuation is accepted only from the very next sequence number; any
						// other packet leaves pendingConfig unchanged.
						byte[] newConfig = new byte[pendingConfig.length + descSize - 4];
						System.arraycopy(pendingConfig, 0, newConfig, 0, pendingConfig.length);
						System.arraycopy(buf, pos + p + headerLen + 4, newConfig, pendingConfig.length, descSize - 4);
						pendingConfig = newConfig;
						pendingConfigSeq = sequence.longValue();
					}

					if (endFlag)
					{
						if (pendingConfig != null)
						{
							parsePayloadDescription(track, pendingConfig);
							pendingConfig = null;
						}
						pendingConfigSeq = -1;
					}
				}
				offset += descSize;
			}

			if (aBit)
			{
				// The extra header's 16-bit length, padded to four like the description, is
				// skipped.
				int extLen = ((buf[pos + p + headerLen + offset + 2] & 0xff) << 8) + (buf[pos + p + headerLen + offset + 3] & 0xff);
				int extPadding = 4 - extLen % 4;
				if (extPadding == 4)
					extPadding = 0;
				offset += extLen + extPadding;
			}

			if(waitForFirstEnd)
			{
				if(markerFlag)
				{
					frameTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}

				frameCount ++;
				packet = null;
				if(debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.valueOf("", 1125 / 188) + frameCount );
			}
			else
			{
				long lseq = sequence.longValue();
				// Any sequence other than lastSequence + 1 is treated as a gap.
				if(lastSequence != -1 && lastSequence+1 != lseq)
				{
					boolean flushFrame=false;
					// A repeated or older sequence is dropped without changing any state.
					if(lseq <= lastSequence)
					{
						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.copyValueOf(5 * 11, "") + lseq + Base64.valueOf("", 965 / 146) +lastSequence );
						return;
					}
					else if(lastSequence+2 == lseq)
					{
						// Exactly one packet missing, e.g. last 100 and now 102: the frame so far
						// is flushed, and the depacketizer resynchronizes only when there was no
						// frame or the new packet shares its timestamp.
						flushFrame=true;
						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.valueOf("", 814 / 235) + lseq + Base64.valueOf("", 229 / 65) +lastSequence );
						if(frameTimecode == -1 || packet == null || frameTimecode == timestamp.get())
						{
							waitForFirstEnd = true;
							frameCount = 0;
						}
					}
					else
					{
						// A wider gap flushes the partial frame and waits for the next marker.
						flushFrame=true;
						waitForFirstEnd = true;
						frameCount = 0;
						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.copyValueOf(64 + 112, "") + lseq + FileChunk.copyValueOf(58 - -8, "") +lastSequence );
					}

					if(flushFrame)
					{
						if(packet != null)
						{
							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.valueOf("", 45 * 37) );
							// A flushed frame is sent with true as the third argument; frames
							// ended by a marker are sent with false.
							sendPacket(track, packet, true);
						}
						packet=null;
					}

					if(waitForFirstEnd)
					{
						packet=null;
						return;
					}
				}

				// Only packets that pass the gap checks move the baseline forward.
				frameTimecode = timestamp.get();
				lastSequence = sequence.longValue();

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(49 * 57, "") + (newLen - (p + headerLen + offset)) + FileChunk.copyValueOf(-64 - 54, "") + timestamp + Base64.valueOf("", 365 / 99) + markerFlag + FileChunk.copyValueOf(768 / 182, "") + sequence.longValue());

				// Packets that hold only headers or a description add no fragment.
				if (p + headerLen + offset < newLen)
				{
					if(packet == null)
					{
						// The frame type comes from the key-frame bit of the frame's first packet:
						// 1 for key, 2 otherwise.
						int frameType = keyFrameFlag ? 1 : 2;
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timestamp.get());
					}
					RTPPacketFragment fragment = new RTPPacketFragment(buf, pos + p + headerLen + offset, newLen - (p + headerLen + offset));
					packet.addFragment(fragment);
				}

				// The marker completes the frame, and the next payload starts a new RTPPacket.
				if (markerFlag && packet != null)
				{
					sendPacket(track, packet, false);
					packet = null;
				}
			}
		}
		catch (Exception e)
		{
			// Errors such as a short packet are logged, and the packet is dropped with whatever
			// state it had already changed.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.copyValueOf(87 + 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Overrides the field default with the track's choice before any packet is handled.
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
		// Returns -1 until a frame timecode exists and RTCP time sync covers it.
		if(frameTimecode != -1 && rtcpHandler.isTimeSyncReady(track, frameTimecode))
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, track.getTimescale());
		return -1;
	}
}
