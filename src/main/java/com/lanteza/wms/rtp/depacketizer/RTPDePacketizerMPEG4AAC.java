/*
 * Turns RTP audio packets carrying MPEG-4 AAC access units into timed audio packets for a track.
 * It reads the AU-header bit lengths from the track info once, then parses each packet's AU-header
 * section with a BitReader. From each header it finds one access unit in the payload and derives
 * its timecode from the packet's 32-bit RTP timestamp. Each unit is wrapped as a fragment in an
 * RTPPacket, and a leading 7-byte ADTS header is stripped when present. Once RTCP time sync is
 * ready, the codec config is written once and each packet is written at the converted timecode;
 * until then units are discarded. startup registers this object as the RTCP handler's timecode
 * provider, which getAdjTimecode serves from the last timestamp seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays true until the first packet is written after time sync, so the codec config goes out
	 * once, ahead of the first audio.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * The packet being built; it is reset to null after each write or discard, so every access
	 * unit starts a new packet.
	 */
	private RTPPacket aggregatePacket = null;
	
	/**
	 * Becomes true only when sizeLength or indexLength is set; until then each packet re-reads the
	 * track info and no access units are extracted.
	 */
	private boolean headerConfigParsed = false;
	private int auHeaderLengthBits = 0; 
	private int auHeaderBytes = 0;
	/**
	 * Used as the unit size only when sizeLength is zero.
	 */
	private int fixedAuSize = 0;
	private int defaultFrameDuration = 0;
	private int dtsDeltaLengthBits = 0;
	private int fixedDuration = 0;	
	
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength= 0;
	private int ctsDeltaLength= 0;
	private int dtsDeltaLength= 0;
	private int randomAccessIndicatorLength= 0;
	private int auxiliaryDataLength= 0;

	/**
	 * Stays -1 until a packet has been handled, which makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Holds the RTP timestamp at 32-bit width; set takes the raw header value, while setAbs stores
	 * the derived times of later units in the same packet.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	private boolean sendCodecConfigProperty = false;
	
	public RTPDePacketizerMPEG4AAC()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-6 - -12, ""));
		// Falls back to the field's initial value, false, when the property is absent.
		sendCodecConfigProperty = properties.getPropertyBoolean(FileChunk.copyValueOf(63 - -56, ""), sendCodecConfigProperty);
	}

	/**
	 * Accepts any audio track; the codec is not checked here.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress fromAddr, RTPTrack track, byte[] data, int offset, int size)
	{
		if (debugLog)
		{
			int dispBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 33 - 62) + track.getTrackId() + "" + size
					+ Base64.valueOf("", 45 * 47) + DebugUtils.formatBytesShort(data, offset, dispBytes) + "");
		}

		// RTCP packets that fail the SSRC check are dropped before they reach the shared
		// rtcpHandler.
		if (!checkRTCPSSRC(fromAddr, track, data, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(fromAddr, track, data, offset, size);
	}
	
	/**
	 * Parses a track-info value as an int; a missing or non-numeric value yields the default, so
	 * "13" gives 13 and an absent key gives 0.
	 */
	private final int getTrackIntInfo(RTPTrack track, String trackInfoKey, int defaultvalue) {
		String fmtp =track.getTrackInfo(trackInfoKey);
		if(fmtp!=null) {
			try {
				return Integer.parseInt(fmtp);
			}catch(Exception ex) {}
		}
		return defaultvalue;
	}

	public void handleRTPPacket(SocketAddress fromAddr, RTPTrack track, byte[] data, int offset, int size)
	{
		if (debugLog)
		{
			int dispBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(29 * 63, "") + track.getTrackId() + "" + size
					+ Base64.valueOf("", 740 / 131) + DebugUtils.formatBytesShort(data, offset, dispBytes) + "");
		}

		if (!checkRTPSSRC(fromAddr, track, data, offset, size))
			return;

		// From here on, size excludes the padding, so the bounds checks on access units see only
		// real payload.
		size = removeRTPPadding(data, offset, size);

		sequence.handleRTPPacket(track, data, offset, size);
		
		// save timecode at each RTP packet to handle multiple AU/packet
		long tmpRawTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4); 
		timecode.set(tmpRawTimecode);
		
		// Codec id 10 is the same id given to each built packet below.
		setAudioCodecId(track, 10);
		
		try
		{
			// RTP marker bit
			boolean marker = ((data[offset + 1] >> 7) & 1) == 1;
			
			// The returned offset, relative to offset, is where the 16-bit AU-headers-length field
			// starts.
			int extensionOffset = skipRTPExtensions(data, offset, size, 12);
			
			// read the AU header config once
			if(!headerConfigParsed) {// reading header config fmtp if available
								
				
				auHeaderLengthBits = getTrackIntInfo(track, Base64.valueOf("", -54 - -42), 0);
				fixedAuSize = getTrackIntInfo(track, FileChunk.copyValueOf(455 / 79, ""), 0);
				defaultFrameDuration = getTrackIntInfo(track, Base64.valueOf("", -15 - -53), 0);
				dtsDeltaLengthBits = getTrackIntInfo(track, Base64.valueOf("", 57 * 11), 0);
				fixedDuration = getTrackIntInfo(track, FileChunk.copyValueOf(110 - 75, ""), 0);;
				
				

				sizeLength = getTrackIntInfo(track, FileChunk.copyValueOf(-56 - 26, ""), 0);
				indexLength = getTrackIntInfo(track, Base64.valueOf("", 21 * 63), 0);
				indexDeltaLength = getTrackIntInfo(track, FileChunk.copyValueOf(294 / 91, ""), 0);
				ctsDeltaLength = getTrackIntInfo(track, Base64.valueOf("", -41 - 20), 0);
				dtsDeltaLength = getTrackIntInfo(track, Base64.valueOf("", 910 / 235), 0);
				randomAccessIndicatorLength = getTrackIntInfo(track, Base64.valueOf("", 224 / 49), 0);
				auxiliaryDataLength = getTrackIntInfo(track, FileChunk.copyValueOf(62 - -33, ""), 0);
				
				if(auHeaderLengthBits>0) {
					// Rounds the bit count up to bytes and adds 2 for the length field; for
					// example, 16 bits gives 2 + 0 + 2 = 4 bytes.
					auHeaderBytes = auHeaderLengthBits/8 + (auHeaderLengthBits%8>0?1:0) + 2; 
				}
				if( (sizeLength + indexLength)>0)
					headerConfigParsed = true;
				
				if(headerConfigParsed&&debugLog) {
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 117 + 120) + auHeaderLengthBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 117 - 88) +fixedAuSize);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(463 / 131, "") +defaultFrameDuration);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(17 * 9, "") +dtsDeltaLengthBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 9 - -52) +fixedDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 74 + 61) + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(920 / 175, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 3 * 17) + indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(17 * 5, "") + ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(22 + 49, "") + dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(13 * 13, "") + randomAccessIndicatorLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(810 / 251, "") + auxiliaryDataLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 51 * 45) +auHeaderLengthBits);

				}
			}
			// if config was parsed ok
			if(headerConfigParsed) {
				int fields = 0;
				// The AU-headers-length is a big-endian count of bits, not bytes; for example,
				// 0x00 0x10 means 16 bits, one 13-bit size plus a 3-bit index.
				int auHeaderLength = (data[offset+extensionOffset]&0xFF)<<8;
				auHeaderLength = auHeaderLength | (data[offset+extensionOffset+1]&0xFF);
				int auHeaderCount = 0;
				// Covers the header bits rounded up to whole bytes plus the 2-byte length field;
				// for example, 13 bits gives 1 + 1 + 2 = 4.
				int auHeaderBytes = auHeaderLength/8 + (auHeaderLength%8>0?1:0) + 2 ;
				
				// new bitreader
				BitReader br = null;
				// If the header section does not fit in the packet, br stays null and the loop
				// below exits on its first pass.
				if(auHeaderBytes <= (size-extensionOffset)) {
					// Copies only the header bits, without the length field, so the reader starts
					// at the first AU header.
					byte[] auHeaders = new byte[auHeaderBytes-2];
					System.arraycopy(data, offset+extensionOffset+2, auHeaders, 0, auHeaderBytes-2);
					br = new BitReader(auHeaders);
				}
				int clockRate=track.getTimescale();
				
				boolean firstLoop = true;
									
				int auSize = 0;
				int auIndex = 0;
				int ctsDelta = 0;
				int auxiliaryData = 0;
				
				int fragOffset = 0;
				
				// Timestamp of the first unit, used as the base when a unit carries a CTS delta.
				long startTimecode = timecode.get();
				
				int randomAccessIndicator = 0;
				int dtsDelta = 0;
				int ctsDeltaFlag = 0;
				int dtsDeltaFlag = 0;
				// loop over the AU headers
				do {
					if(br==null)
						break;
					
					// reset sizes
					auSize = 0; 
					auxiliaryData = 0;
					
					// if sizelength set
					if(sizeLength>0) {
						// check bit availability
						if(br.remaining() < sizeLength)
							break;
						
						auSize = br.getInt(sizeLength);
					} else if(fixedAuSize>0) {
						auSize = fixedAuSize; 
					}
					
					// Only the first header carries a full index; later headers carry deltas that
					// are added to it.
					if(firstLoop && indexLength>0) {
						// check bit availability
						if(br.remaining() < indexLength)
							break;
						auIndex = br.getInt(indexLength);
					} else if(!firstLoop && indexDeltaLength>0) {
						// check bit availability
						if(br.remaining() < indexDeltaLength)
							break;
						auIndex += br.getInt(indexDeltaLength);
					}
					
					// reset flag
					ctsDeltaFlag = 0;
					ctsDelta = 0;
					
					
					// A one-bit flag comes before the signed CTS delta, and the delta is read only
					// when the flag is set.
					if( ctsDeltaLength>0) {
						// check bit availability
						if(br.remaining()<1)
							break;
						// flag
						ctsDeltaFlag = br.getBit();
						if(ctsDeltaFlag>0) {
							// check bit availability
							if(br.remaining()<ctsDeltaLength)
								break;
							ctsDelta = br.getIntSigned(ctsDeltaLength);
						}
					}
					
					
					dtsDeltaFlag = 0;
					dtsDelta = 0;
					if( dtsDeltaLength>0) {
						// check bit availability
						if(br.remaining()<1)
							break;
						// flag
						dtsDeltaFlag = br.getBit();
						if(dtsDeltaFlag>0) {
							// check bit availability
							if(br.remaining()<dtsDeltaLength)
								break;
							dtsDelta = br.getIntSigned(dtsDeltaLength);
						}
					}
					
					randomAccessIndicator = 0;
					if(randomAccessIndicatorLength>0) {
						// check bit availability
						if(br.remaining()<1)
							break;
						randomAccessIndicator = br.getBit();
					}
					
					auxiliaryData = 0;
					if(auxiliaryDataLength>0) {
						// check bit availability
						if(br.remaining()<auxiliaryDataLength)
							break;
						auxiliaryData = br.getInt(auxiliaryDataLength);
					}
					
					// The first unit keeps the packet timestamp. Later units advance by
					// defaultFrameDuration, or by the track's samples per frame; with 1024, the
					// second unit gets ts+1024 and the third ts+2048. A set CTS flag instead gives
					// startTimecode+ctsDelta.
					if(firstLoop) {// the first AU found
					}else { // every other AU found but the first in packet
						// get packet timecode
						// if ctsdelta data present, calculate dts from timecode
						long dts = timecode.get();
						if(ctsDeltaFlag==0) { // each frame at equi-distant intervals
							dts+= (defaultFrameDuration>0)?defaultFrameDuration: track.getSamplesPerFrame();
						} else {
							// new dts from the packet's RTP timestamp
							dts = startTimecode+ctsDelta;
						}
						timecode.setAbs(dts);
					}
					
					// A signalled DTS delta is added on top of the time chosen above.
					if(dtsDeltaFlag>0) {
						long cts = timecode.get();
						cts+= dtsDelta;
						timecode.setAbs(cts);
					}
					
					
					if(debugLog) {
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(48 + 104, "") + marker + FileChunk.copyValueOf(290 / 63, "") + timecode.get() + Base64.valueOf("", -12 - 50) + auSize + Base64.valueOf("", 162 / 53) + auIndex + FileChunk.copyValueOf(415 / 90, "") + ctsDelta + FileChunk.copyValueOf(63 * 43, "") + dtsDelta + FileChunk.copyValueOf(34 - 19, "") + randomAccessIndicator + Base64.valueOf("", 436 / 115) + auxiliaryData);
					}
					
					// Units of size zero are not extracted, but the loop still moves to the next
					// header.
					if(auSize > 0 ) {
						int finalSize = auSize;
						int finalOffset = offset+extensionOffset+auHeaderBytes+this.auHeaderBytes + fragOffset;
						// re-check that the remainder of the packet has enough data
						if( ((offset+size) - finalOffset )>=finalSize ) {
					
							if(aggregatePacket==null) {
								aggregatePacket = new RTPPacket();
								aggregatePacket.setType(8);
								aggregatePacket.setCodec(10);
								aggregatePacket.setFrameType(15); 
								// A new packet takes the time of the unit that starts it.
								aggregatePacket.setTimecode(timecode.get());
								
							}
							
							RTPPacketFragment fragment = new RTPPacketFragment(data, finalOffset, finalSize);
							aggregatePacket.addFragment(fragment);
							
							// Only the first fragment is tested for an in-band ADTS header, which
							// needs at least 7 bytes.
							RTPPacketFragment frag1 = aggregatePacket.getFragments().get(0);
					
							if(frag1!=null) {
								if(frag1.getLen()>=7) {
									AACFrame f = AACUtils.decodeFrame(frag1.getBuffer(), frag1.getOffset());
									if(f!=null) {
										if(debugLog) {
											WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(115 + 27, "") + aggregatePacket.getSize() + FileChunk.copyValueOf(959 / 201, "") + f.toString());
										}
										// The header is stripped only when the ADTS frame size
										// equals the packet size; for example, a 207-byte packet
										// with a matching header becomes 200 bytes.
										if(f.getSize() == aggregatePacket.getSize()) {
											if(track.getCodecConfig()==null) {// derive the codec config from the ADTS header if the track has none
												// When the track has no codec config, a two-byte one
												// is built from the ADTS fields before the header is
												// removed.
												byte[] configData = new byte[2]; 
												AACUtils.encodeAACCodecConfig(f, configData, 0);
												track.setCodecConfig(configData);
											}
											// strip the 7 byte ADTS header
											frag1.setOffset(frag1.getOffset()+7);
											frag1.setLen(frag1.getLen()-7);
											aggregatePacket.setSize(aggregatePacket.getSize()-7);
										}
									}
								}
							}
							
			
							// check time sync is ready, if not reset aggregate packet and continue
							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, aggregatePacket.getTimecode());
							if (timeSyncReady)
							{
			
								// fix time to track time base
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), clockRate);
								if (codecConfigPending)
								{
									byte[] trackCodecConfig = track.getCodecConfig();
									if (trackCodecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(39 * 27, "") + DebugUtils.formatBytesShort(trackCodecConfig));
											AACFrame f = AACUtils.decodeAACCodecConfig(trackCodecConfig, 0);
											if(f!=null) {
												WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(47 * 59, "") + f.toString());
											}
										}
										RTPUtils.writeCodecConfig(track, adjTimecode, trackCodecConfig);
									}
									// Cleared even when the track has no config, so the config
									// write is never retried.
									codecConfigPending = false;
								}
			
								if (debugLog)
									aggregatePacket.setDebugLog(true);
								// The packet is written and then dropped, so the next unit builds
								// a fresh one.
								aggregatePacket.write(track, adjTimecode);
			
								
								// clean up
								aggregatePacket = null;
			
								
							}
							else
							{
								
								// clean up
								aggregatePacket = null;
								
								// check if we need to send warning
								if (!timeSyncReady)
								{
									// Reports the missing RTCP sync whenever a unit is discarded.
									checkRTCPMissingWarning();
								}
							}
						}
					}
					
					// Advances by auSize even for dropped units, so later units keep their
					// position in the payload.
					fragOffset = fragOffset + auSize; // increase payload offset for next AU
					fields++;
					
					// The loop runs until the bits read reach the AU-headers-length, unless a
					// truncated field breaks it earlier.
					if(firstLoop) 
						firstLoop = false;
						
				} while(br.count()<auHeaderLength);
				
			}
			
			// Records the last unit's time for getAdjTimecode.
			lastTimecode = timecode.get();
			
		}
		catch (Exception e)
		{
			// A malformed packet that throws is logged and skipped; later packets are still
			// handled.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.valueOf("", -23 - 1) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers this object so RTCP events can ask for the current timecode through
		// getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been seen and time sync is ready; otherwise it converts the
	 * last RTP time with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
