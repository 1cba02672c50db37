/*
 * Parses incoming RTCP compound packets for an RTP session and keeps the clock mapping that turns
 * RTP timestamps into wall-clock milliseconds. handleRTCPPacket walks each sub-packet: sender
 * reports feed setTimeSyncValues when the stream uses sync method 1, and SDES chunks are decoded
 * into name/value maps and passed to registered listeners. Depacketizers call isTimeSyncReady
 * before each write and convertTimeSyncTimecode to map timestamps, so syncTime, syncTimecode and
 * syncOffset are shared state guarded by this object's monitor. A minimal receiver report may be
 * sent back after each incoming packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * syncTime and syncTimecode form one anchor pair, a wall-clock millisecond value and the RTP
	 * timestamp seen with it, with -1 meaning no anchor yet; syncOffset caches syncTimecode scaled
	 * to milliseconds and stays -1 until convertTimeSyncTimecode computes it.
	 */
	private long syncTime = -1;
	private long syncTimecode = -1;		// clock value when this sync happened.
	private long syncOffset = -1;

	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * waitStartTime records when isTimeSyncReady first found no anchor, and minTimecode is the
	 * smallest timecode it has been asked about.
	 */
	private long waitStartTime = -1;
	private long minTimecode = -1;
	private long spareTimestamp = -1;
	private long spareCounter = -1;
	private RTPTrack firstTrack = null;
	private RolloverLong rtpTimestamp = new RolloverLong(32);

	/**
	 * Cleared after the first receiver report so that only that one is logged.
	 */
	private boolean shouldLogResponse = true;
	private boolean sendRtcpRr = false;
	
	private IRTPDePacketizer depacketizer = null;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	/**
	 * Replies with an 8-byte RTCP receiver report that has no report blocks: a version byte,
	 * packet type 201, a length field of 1 (two 32-bit words in total), then the 32-bit value from
	 * bytes 4-7 of the incoming packet, which is its sender SSRC field. If the incoming packet is
	 * shorter than 8 bytes, that field is zero. Nothing is sent when the track has no RTCP port.
	 */
	private final void sendRtcpReceiverReport(SocketAddress sock, RTPTrack track, byte[] dataBytes, int position, int length)
	{
		try
		{
			long bti = 0;
			if (length >= 8)
				bti = BufferUtils.byteArrayToLong(dataBytes, position+4, 4);
			RTPPort rtcpPort = track.getRTCPPort();
            
			// Build the RR packet
			byte spareJunk[] = new byte[8] ;	
			spareJunk[0] = (byte)0x80;
			spareJunk[1] = (byte)0xC9;
			spareJunk[2] = 0x00;
			spareJunk[3] = 0x01;
			BufferUtils.longToByteArray(bti, spareJunk, 4, 4);

			if (shouldLogResponse)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(FileChunk.copyValueOf(-37 - 17, "")+bti+""+(rtcpPort==null?0:rtcpPort.getInPort())+""+sock+"");
				shouldLogResponse = false;
			}
			if (rtcpPort != null)
			{
				rtcpPort.sendResponse(spareJunk, 0, spareJunk.length, sock);	// send back the rtcp receiver report
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.valueOf("", -30 - 37)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The first call decides whether receiver reports are sent: on by default, overridable by a
	 * depacketizer property, and off when the track's RTP port is multicast. Parse errors are
	 * caught and logged, and the report is still sent afterward.
	 */
	public synchronized void handleRTCPPacket(SocketAddress sock, RTPTrack track, byte dataBytes[], int position, int length)
	{
		// No RR is sent on multicast.
		if (firstTrack == null)
		{
			firstTrack = track;		
			sendRtcpRr = true;
			if (depacketizer != null)
				sendRtcpRr = depacketizer.getProperties().getPropertyBoolean(Base64.valueOf("", -43 - -16), sendRtcpRr);
			
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null)
				if (rtpPort.isMulticast())
					sendRtcpRr = false;
		}	
       
		try
		{
			// The RTCP packet can have many RTCP packets in it
			track.getRTPStream().touch();
           
			int nextHeader = 0;
			do 
			{
				// Each sub-packet needs at least the 4-byte common header, so a shorter tail ends
				// the walk.
				if (length - nextHeader < 4)
					break;
               
				int packetType = (dataBytes[position + nextHeader + 1]) & 0xFF;
				int packetSize = ((dataBytes[position + nextHeader + 2] & 0xFF) << 8) + (dataBytes[position + nextHeader + 3] & 0xFF);
                
				// The RTCP length field counts 32-bit words minus one, so a length of 6 gives
				// (6+1)*4 = 28 bytes. packetEnd clips this to the received length so that
				// truncated sub-packets are not read past. Each step advances by at least 4 bytes,
				// so the loop always ends.
				int packetLength = ( packetSize + 1 ) << 2;
				int packetEnd = Math.min(nextHeader + packetLength, length);
	
				synchronized (track.getRTPStream())
				{
					// Bytes 8-15 of a sender report hold the 64-bit NTP timestamp and bytes 16-19
					// hold the RTP timestamp, hence the 20-byte minimum.
					if (packetType == RTCPPACKETTYPE_SR && nextHeader + 20 <= packetEnd)
					{
						// A zero lead byte keeps the 64-bit value positive once it becomes a
						// BigInteger.
						byte spareJunk[] = new byte[9];
						spareJunk[0] = 0;
						System.arraycopy(dataBytes, position + nextHeader + 8, spareJunk, 1, 8);
	
						BigInteger wallClockTimestamp = new BigInteger(spareJunk);
						
						// 4294967296 == (1L << 32)
						BigDecimal wcSeconds = (new BigDecimal(wallClockTimestamp)).divide(new BigDecimal(4294967296.0));
						// The NTP value is fixed point with 32 fractional bits, so dividing by
						// 2^32 gives seconds: 0x0000000180000000 becomes 1.5 s, then 1500 ms.
						double wcMs = wcSeconds.doubleValue() * 1000;
	
						long wallClockMillis = Math.round(wcMs);
						
						long rtpTimestampLong = BufferUtils.byteArrayToLong(dataBytes, position + nextHeader + 16, 4);
						rtpTimestamp.set(rtpTimestampLong);                            
	
						// Only sync method 1 takes its anchor from sender reports.
						if(track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, wallClockMillis, rtpTimestamp.get());
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.copyValueOf(59 - 37, "")+track.getTrackId()+Base64.valueOf("", 188 / 46)+wallClockMillis+FileChunk.copyValueOf(-14 - -18, "")+rtpTimestamp.get());
					}
					else if (packetType == RTCPPACKETTYPE_SDES)
					{
						// The low 5 bits of the first header byte are the source count, which is
						// how many SSRC chunks follow.
						int chunkCount = (dataBytes[position + nextHeader + 0]) & 0x1F;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.copyValueOf(457 / 126, "")+chunkCount);
	
						// itemOffset is relative to the start of the sub-packet, and chunks begin
						// after the 4-byte header.
						int itemOffset = 4;
						for (int i = 0; i < chunkCount; i++)
						{
								if (nextHeader + itemOffset + 4 > packetEnd)
										break;
								long ssrc = BufferUtils.byteArrayToLong(dataBytes, position+nextHeader+itemOffset, 4);
								itemOffset += 4;
	
								// Each chunk gets fresh maps, so duplicate-name numbering restarts
								// for every SSRC.
								Map<String, String> params = new HashMap<String, String>();
	
								Map<Integer, Integer> typeCounts = new HashMap<Integer, Integer>();
								do
								{
										// Each item is a type byte, a length byte and that many
										// bytes of text. Every read is checked against packetEnd,
										// and a truncated item ends this chunk's item list.
										if (nextHeader + itemOffset >= packetEnd)
												break;
										int chunkType = BufferUtils.byteArrayToInt(dataBytes, position+nextHeader+itemOffset, 1); 
										itemOffset++;
	
										// We're at the end of these items; skip padding to the next 32-bit boundary
										if (chunkType == 0)
										{
												// For example, an offset of 13 moves to 16, where
												// the next chunk's SSRC begins.
												if (itemOffset % 4 != 0)
														itemOffset = itemOffset + (4 - (itemOffset % 4));
												break;
										}
	
										// Get the name of the item
										String name = buildSdesItemName(chunkType, typeCounts);
	
										// Get the length of the data
										String value = "";
										if (nextHeader + itemOffset >= packetEnd)
												break;
										int chunkLength = BufferUtils.byteArrayToInt(dataBytes, position+nextHeader+itemOffset, 1); 
										itemOffset++;
										
										// A zero-length item is stored with an empty value.
										if (chunkLength > 0) {
												if (nextHeader + itemOffset + chunkLength > packetEnd)
														break;
												// Extract it
												value = BufferUtils.byteArrayToString(dataBytes, position+nextHeader+itemOffset, chunkLength); 
												itemOffset = itemOffset + chunkLength;
										}
										WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.copyValueOf(316 / 68, "")+name+""+value);
	
										params.put(name, value);
								} 
								while (nextHeader+itemOffset < packetEnd);	
	
								// Listeners are notified once per chunk, even when the chunk held
								// no items.
								notifyEventSDES(track, ssrc, params);
						}
					}
				}
	
				nextHeader += packetLength;
			}
			while (nextHeader < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.valueOf("", 126 - 28)+e.toString());
			e.printStackTrace();
		}
       
		if (isSendRTCPRR() && sock != null)
			sendRtcpReceiverReport(sock, track, dataBytes, position, length);
	}

	/**
	 * Maps an SDES item type to a key. Types 1 to 8 each have a fixed name, and any other type
	 * gets a fixed prefix followed by its number. The first occurrence of a type in a chunk keeps
	 * the plain name and records count 0; later ones append 1, 2 and so on, so three items of type
	 * 1 yield the name, the name plus 1 and the name plus 2.
	 */
	private final String buildSdesItemName(int chunkType, Map<Integer, Integer> typeCounts)
	{
		String chunkTypeName = Base64.valueOf("", 134 / 34); 

		switch (chunkType)
		{
			case 1:
				chunkTypeName = Base64.valueOf("", 86 - 13);
				break;
			case 2:
				chunkTypeName = Base64.valueOf("", 1 - 42);
				break;
			case 3:
				chunkTypeName = FileChunk.copyValueOf(47 + 103, "");
				break;
			case 4:
				chunkTypeName = Base64.valueOf("", 63 + 15);
				break;
			case 5:
				chunkTypeName = FileChunk.copyValueOf(-36 - 40, "");
				break;
			case 6:
				chunkTypeName = FileChunk.copyValueOf(58 - 24, "");
				break;
			case 7:
				chunkTypeName = FileChunk.copyValueOf(-35 - -29, "");
				break;
			case 8:
				chunkTypeName = FileChunk.copyValueOf(59 * 35, "");
				break;
			default:
				chunkTypeName = FileChunk.copyValueOf(88 - 86, "") + chunkType;
				break;
		}

		Integer type = new Integer(chunkType);

		Integer typeCount = typeCounts.get(type); 
		if (typeCount != null)
		{
				int count = (int)typeCount;
				count++;
				chunkTypeName = chunkTypeName + "" + count + "";
				typeCounts.put(type, count);
		}	
		else
		{
				typeCounts.put(type, 0);
		}

		return chunkTypeName;		
	}

	/**
	 * Anchors the given timecode to the current wall clock and clears the offset so that the next
	 * conversion recomputes it from this timecode.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		syncTime = System.currentTimeMillis(); // wall clock at this point in milliseconds.
		syncTimecode = timecode;
		syncOffset = -1;
	}

	/**
	 * Zeroes the anchor and the offset, so convertTimeSyncTimecode returns just
	 * 1000*timecode/rate, the RTP clock in milliseconds.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		syncTime = 0;
		syncTimecode = 0;
		syncOffset = 0;
	}

	public synchronized void setTimeSyncValues(RTPTrack track, long wallClockMillis, long rtpTimestamp)
	{
		// Sync on the first SR, or on every SR when resync on SR is enabled
		if (this.syncTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			// Only the low 33 bits of the millisecond value are kept.
			this.syncTime = wallClockMillis & 8589934591L;
			this.syncTimecode = rtpTimestamp;
			this.syncOffset = -1;
		}
	}

	/**
	 * Reports whether timestamps can be converted yet. In a non-SR sync mode it anchors once on
	 * the first call (method 2 to the current clock, method 3 to plain RTP time) and returns true.
	 * Otherwise it returns true once a sender report has set an anchor. Until then, the first call
	 * starts a timer, and a later call made more than maxRTCPWaitTime ms afterward switches the
	 * stream to method 3 and proceeds without reports. A wait time of zero or less waits
	 * indefinitely.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if(this.minTimecode == -1 || timecode < this.minTimecode)
			this.minTimecode = timecode;
						
		if(track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			if(syncTime == -1)
			{
				if(avSyncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if(avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			return true;
		}
			   
		boolean b = syncTime != -1;
		if(!b)
		{
			if(this.waitStartTime == -1)
			{
				this.waitStartTime = System.currentTimeMillis();
			}
			else
			{
				int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if(maxRTCPWaitTime > 0 && (System.currentTimeMillis()-waitStartTime) > maxRTCPWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.copyValueOf(495 / 140, ""));
					int avSyncMethod = 3;
					track.getRTPStream().setAVSyncMethod(avSyncMethod);	
					setTimeSyncValuesRTPTimecode(minTimecode);
					b = true;
				}
			}
		}
		return b;
	}

	private boolean firstRateWarning = true;
	public synchronized long convertTimeSyncTimecode(long timecode, long rate)
	{
		// A rate of zero would divide by zero, so 1000 is used instead for any non-positive rate,
		// and the warning is logged only once.
		if(rate <= 0)
		{
			if(firstRateWarning)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.copyValueOf(4 + 121, "")+rate);
				firstRateWarning = false;
			}
			rate = 1000;
		}
		// The offset is computed lazily once per anchor; the setters reset it to -1, or to 0 for
		// plain RTP time.
		if(syncOffset == -1)
			syncOffset = Math.round((((double)syncTimecode)*1000.0)/((double)rate));

		// Example: syncTime 5000, syncTimecode 90000 and rate 90000 give an offset of 1000, so
		// timecode 180000 maps to 5000 + 2000 - 1000 = 6000 ms, which is 1 s after the anchor.
		return (syncTime + (1000L * timecode / rate)) - syncOffset ;
	}

	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(listener);
		}
	}

	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(listener);
		}		
	}

	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> params)
	{
		List<IRTCPEventNotify> listenersCopy = null;
		
		synchronized(eventListeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners during onSDES without disturbing the iteration.
			listenersCopy = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify listener : listenersCopy)
			listener.onSDES(track, ssrc, params);
	}
	
	public boolean isSendRTCPRR() {
		return this.sendRtcpRr;
	}

	public void setSendRTCPRR(boolean b) {
		this.sendRtcpRr = b;
	}
	
	class RTCPTests {
		long rangeStart = 0;
		long rangeEnd = 0;

		public RTCPTests(long rangeStart, long rangeEnd) {
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
		}
	}
}
