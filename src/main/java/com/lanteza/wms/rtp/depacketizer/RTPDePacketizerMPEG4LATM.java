/*
 * Turns RTP packets carrying LATM-framed MPEG-4 audio into single AAC frames written to the track.
 * On the first RTP packet, it reads a hex-encoded StreamMuxConfig from the track info. It parses
 * that into nested StreamMuxConfig, AudioSpecificConfig and GASpecificConfig objects and stores a
 * two-byte codec config on the track, or falls back to an empty config. Each packet's 32-bit RTP
 * timestamp is extended through a RolloverLong, and the payload is split into sub-frames by
 * in-band length bytes or a fixed length. Each sub-frame is written with a timecode converted by
 * the inherited RTCP handler, which startup wires to this object as timecode provider.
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

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	// Codec config is written once, before the first audio frame
	private boolean sendCodecConfig = true;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Tracks RTP sequence numbers for every accepted packet before its payload is read.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds the extended RTP timecode reached after the last processed packet, or -1 before any
	 * packet got that far; getAdjTimecode converts it on request.
	 */
	private long adjTimecode = -1;
	/**
	 * Set after the first packet, whether or not a config could be loaded, so loading is tried
	 * only once per depacketizer.
	 */
	private boolean hasMuxConfig = false;
	/**
	 * True when no config could be read and an all-defaults StreamMuxConfig is in use.
	 */
	private boolean muxConfigFallback = false;
	private StreamMuxConfig muxConfig = null;
	private RolloverLong timecode = new RolloverLong(32);		// extends the 32 bit RTP timecode across rollovers

	/**
	 * Parsed StreamMuxConfig fields; when several programs or layers exist, only the last
	 * AudioSpecificConfig read is kept.
	 */
	class StreamMuxConfig 
	{
		int audioMuxVersion = 0; 
		int audioMuxVersionA = 0; 
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false; 
		int numSubFrames = 0; 
		int numProgram = 0;
		int frameLengthType = 0; 
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.valueOf("", 316 / 92));
			sb.append(FileChunk.copyValueOf(21 + 123, "") + audioMuxVersion);
			sb.append(Base64.valueOf("", 9 + 98) + audioMuxVersionA);
			sb.append(Base64.valueOf("", 23 * 11) + taraBufferFullness);
			sb.append(Base64.valueOf("", 444 / 116) + allStreamsSameTimeFraming);
			sb.append(FileChunk.copyValueOf(14 - 59, "") + numSubFrames);
			sb.append(FileChunk.copyValueOf(25 * 7, "") + numProgram);
			sb.append(FileChunk.copyValueOf(-45 + 57, "") + frameLengthType);
			sb.append(FileChunk.copyValueOf(-21 - 30, "") + frameLength);
			sb.append(FileChunk.copyValueOf(31 * 23, "") + latmBufferFullness);
			sb.append(FileChunk.copyValueOf(270 / 89, "") + (audioSpecificConfig==null?Base64.valueOf("", 29 - 31):audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}	
		
		/**
		 * Packs the object type bits, sampling index and channel count into two bytes, using index
		 * 5 and 2 channels when no AudioSpecificConfig was parsed. The byte compound additions
		 * truncate to 8 bits, so index 4 with 2 channels gives 16+2=18 and (byte)512+16=16, that
		 * is 0x12 0x10; the defaults give 18 and (byte)640+16 = 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] codecConfig = new byte[2];
			
			int samplingFrequencyIndex = 5;
			int channelConfiguration = 2;
			
			if (audioSpecificConfig != null)
				samplingFrequencyIndex = audioSpecificConfig.samplingFrequencyIndex;
			if (audioSpecificConfig != null)
				channelConfiguration = audioSpecificConfig.channelConfiguration;

			// The fixed 16 sits in the high bits of the first byte; only the index bits shifted
			// right by one are added below it.
			codecConfig[0] = 16;
			codecConfig[0] += (samplingFrequencyIndex>>1);
			
			codecConfig[1] = 0;
			// Only the lowest bit of the index survives here, becoming the top bit of the second
			// byte once truncated to a byte.
			codecConfig[1] += (samplingFrequencyIndex<<7);
			codecConfig[1] += (channelConfiguration<<3);
			
			return codecConfig;			
		}
	}
	
	class AudioSpecificConfig 	
	{ 
		int audioObjectType = 0; 
		int extensionAudioObjectType = 0; 
		int samplingFrequencyIndex = 0; 
		int samplingFrequency = 0; 
		int extensionSamplingFrequencyIndex = 0; 
		int extensionSamplingFrequency = 0; 
		int channelConfiguration = 0; 
		int sbrPresentFlag = 0; 
		int psPresentFlag = 0; 
		GASpecificConfig gaSpecificConfig = null;
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.copyValueOf(32 + 109, ""));
			sb.append(FileChunk.copyValueOf(48 + 83, "") + audioObjectType);
			sb.append(FileChunk.copyValueOf(494 / 98, "") + extensionAudioObjectType);
			sb.append(FileChunk.copyValueOf(24 + 10, "") + samplingFrequencyIndex);
			sb.append(Base64.valueOf("", 10 - 52) + samplingFrequency);
			sb.append(Base64.valueOf("", -20 - 27) + extensionSamplingFrequencyIndex);
			sb.append(Base64.valueOf("", -56 + 79) + extensionSamplingFrequency);
			sb.append(FileChunk.copyValueOf(29 - -21, "") + channelConfiguration);
			sb.append(FileChunk.copyValueOf(339 / 100, "") + sbrPresentFlag);
			sb.append(FileChunk.copyValueOf(31 - -42, "") + psPresentFlag);
			sb.append(Base64.valueOf("", 4 + 18) + (gaSpecificConfig==null?FileChunk.copyValueOf(111 + 107, ""):gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}	
	
	class GASpecificConfig 	
	{ 
		int frameLengthFlag = 0; 
		int dependsOnCoreCoder = 0; 
		int coreCoderDelay = 0; 
		int extensionFlag = 0; 
		int layerNr = 0; 
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.valueOf("", 57 * 59));
			sb.append(Base64.valueOf("", 45 * 7) + frameLengthFlag);
			sb.append(Base64.valueOf("", 18 - -59) + dependsOnCoreCoder);
			sb.append(Base64.valueOf("", 688 / 121) + coreCoderDelay);
			sb.append(Base64.valueOf("", 63 * 37) + extensionFlag);
			sb.append(Base64.valueOf("", 93 + 108) + layerNr);
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Debug logging here is only emitted when the inherited debugLog flag is set.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-64 - 50, ""));
	}	
	
	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.valueOf("", 146 / 41)))
				return true;
		}
		return false;
	}
	
	/**
	 * Drops RTCP packets whose SSRC check fails, otherwise hands them to the inherited RTCP
	 * handler that later supplies time sync for RTP timecodes.
	 */
	public void handleRTCPPacket(SocketAddress inetSocketAddress, RTPTrack track, final byte[] dataBuffer, int offset, int packetSize)
	{
		if (debugLog)
		{
			int dl = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 61 - 51) + track.getTrackId() + "" + packetSize + FileChunk.copyValueOf(-8 - -20, "") + DebugUtils.formatBytesShort(dataBuffer, offset, dl) + "");
		}

		if (!checkRTCPSSRC(inetSocketAddress, track, dataBuffer, offset, packetSize))
			return;

		rtcpHandler.handleRTCPPacket(inetSocketAddress, track, dataBuffer, offset, packetSize);
	}

	/**
	 * Reads a 2-bit byte count n, then n+1 bytes big-endian; for example count 1 followed by bytes
	 * 0x01 0x02 yields 258.
	 */
	private final int readLatmValue(BitReader reader)
	{
		int latm_value = 0;
		int bytes = reader.getInt(2);

		for (int j=0; j<=bytes; j++)
		{
			int temp = reader.getInt(8);
			latm_value = (latm_value<<8) + temp;
		}
		
		return latm_value;
	}
	
	/**
	 * Reads the GA config bits in order: frame length flag, core coder flag, a 14-bit delay only
	 * when that flag is 1, then the extension flag. Read errors are logged and the partly filled
	 * object is returned, so the reader may be left mid-field.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader reader, AudioSpecificConfig asc)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{
			gaSpecificConfig.frameLengthFlag = reader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = reader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = reader.getInt(14);
			gaSpecificConfig.extensionFlag = reader.getInt(1);
			
            // Channel configuration 0 only produces a warning; no further bits are read for it.
            if (asc.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 443 / 135));
			}
			// The 3-bit layer number exists only for object types 6 and 20.
			if (asc.audioObjectType == 6 || asc.audioObjectType == 20)
				gaSpecificConfig.layerNr = reader.getInt(3);

			// With the extension flag set, only a warning is logged and no extension bits are
			// consumed, so later fields are read from the current bit position.
			if (gaSpecificConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(-38 - -43, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(684 / 191, "") + e.toString());
			e.printStackTrace();
		}
		
		return gaSpecificConfig;
	}
	
	/**
	 * Reads a 5-bit object type, where 31 escapes to 32 plus 6 more bits, so 31 then 3 yields 35.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader reader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		
		try
		{
			audioSpecificConfig.audioObjectType = reader.getInt(5);
			
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + reader.getInt(6);
			
			audioSpecificConfig.samplingFrequencyIndex = reader.getInt(4);
			
			// Index 15 means the frequency is given explicitly in 24 bits; other indexes look it
			// up in AACUtils.AAC_SAMPLERATES.
			if (audioSpecificConfig.samplingFrequencyIndex == 15)
			{
				audioSpecificConfig.samplingFrequency = reader.getInt(24);
			}
			else
			{
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
			}
			
			audioSpecificConfig.channelConfiguration = reader.getInt(4);
			
			// Object type 5 records SBR as present, reads the extension sampling frequency the
			// same way, then reads the real object type that follows in the stream.
			if (audioSpecificConfig.audioObjectType == 5)
			{
				// Copied before the re-read, so the extension type stored is always 5.
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag = 1;
				
				audioSpecificConfig.extensionSamplingFrequencyIndex = reader.getInt(4);
				
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 15)
				{
					audioSpecificConfig.extensionSamplingFrequency = reader.getInt(24);
				}
				else
				{
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				}
				
				audioSpecificConfig.audioObjectType = reader.getInt(5);
				
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32 + reader.getInt(6);
			}
			
			 // Only these object types get a GASpecificConfig; any other type leaves it null and
			 // logs a warning.
			 switch (audioSpecificConfig.audioObjectType)
			 {
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					audioSpecificConfig.gaSpecificConfig = parseGASpecificConfig(reader, audioSpecificConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(36 - -63, "") + audioSpecificConfig.audioObjectType);
					break;
			 }
			  
			 // A separate warning is logged for object types 17 and 19 to 27, after any GA config
			 // has been read.
			 switch (audioSpecificConfig.audioObjectType)
			 {
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(305 / 60, ""));
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(20 - -30, "") + e.toString());
			e.printStackTrace();
		}
		
		return audioSpecificConfig;
	}

	
	/**
	 * Only audioMuxVersionA 0 is parsed; otherwise only the version bits are read and the rest
	 * stays at defaults. Exceptions are logged and the partly filled config is returned, not
	 * thrown.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader reader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		
		try
		{
			int num_sub_frames = 0;
			streamMuxConfig.audioMuxVersion = reader.getInt(1);
			
			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = reader.getInt(1);
			
			streamMuxConfig.taraBufferFullness = 0;
			if (streamMuxConfig.audioMuxVersionA == 0)			
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.taraBufferFullness = readLatmValue(reader);
				
				streamMuxConfig.allStreamsSameTimeFraming = reader.getInt(1) == 1;
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 29 * 23) + streamMuxConfig.allStreamsSameTimeFraming);
	
				streamMuxConfig.numSubFrames = reader.getInt(6);
				streamMuxConfig.numProgram = reader.getInt(4);
	
				// The loops stop after the first layer and the first program when more are
				// declared, logging a warning, so only one program's frame length settings are
				// kept.
				for (int i = 0; i <= streamMuxConfig.numProgram; i++)
				{
					num_sub_frames = reader.getInt(3);
					
					for (int j = 0; j <= num_sub_frames; j++)
					{
						int use_same_config = 0;
						// The first layer of the first program always carries its own config;
						// later ones read a 1-bit flag to reuse it.
						if (i > 0 || j > 0)
						{
							use_same_config = reader.getInt(1);
							use_same_config = (use_same_config == 1)?1:0;
						}
											
						if (use_same_config == 0)
						{
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								streamMuxConfig.audioSpecificConfig = parseAudioSpecificConfig(reader);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(585 / 110, ""));
							}
						}
	
						streamMuxConfig.frameLengthType = reader.getInt(3);
						
						// Type 0 means frame lengths come from in-band length bytes; type 1 gives
						// a fixed 9-bit frame length; other types are only logged.
						if (streamMuxConfig.frameLengthType == 0)
						{
							streamMuxConfig.latmBufferFullness = reader.getInt(8);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLength = reader.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(316 / 77, "") + streamMuxConfig.frameLengthType);
						}
						
						if (num_sub_frames > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(-19 - -9, "") + num_sub_frames);
							break;
						}
					}
	
					if (streamMuxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(100 + 126, "") + streamMuxConfig.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 41 * 13) + e.toString());
			e.printStackTrace();
		}
		
		return streamMuxConfig;
	}
	
	/**
	 * Returns false when the track info entry is absent or not valid hex, so the caller falls back
	 * to defaults; on success the derived two-byte config is stored on the track.
	 */
	private final boolean loadMuxConfig(RTPTrack rtpTrack)
	{
		boolean hasConfig = false;
		String configHexString = rtpTrack.getTrackInfo(Base64.valueOf("", 110 - 52));
		if (configHexString != null)
		{
			byte[] codecConfig = BufferUtils.decodeHexString(configHexString);
			if (codecConfig != null)
			{
				BitReader reader = new BitReader(codecConfig);
				
				try
				{
					muxConfig = parseStreamMuxConfig(reader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(1040 / 153, "") + e.toString());
					return hasConfig;
				}
					
				if (muxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(21 * 47, "") + muxConfig.toString());	
					
					rtpTrack.setCodecConfig(muxConfig.getCodecConfig());
				
					hasConfig = true;
				}
			}
		}
		
		return hasConfig;
	}

	/**
	 * Same bit packing as StreamMuxConfig.getCodecConfig, with caller-given indexes; for example 3
	 * and 1 give 16+1=17 and (byte)384+8=0x88.
	 */
	public byte[] getFakeCodecConfig(int sfIndex, int cIndex)
	{
		byte[] codecConfig = new byte[2];

		codecConfig[0] = 16;
		codecConfig[0] += sfIndex>>1;
		
		codecConfig[1] = 0;
		codecConfig[1] += sfIndex<<7;
		codecConfig[1] += cIndex<<3;
		
		return codecConfig;
	}
	
	/**
	 * Validates SSRC, strips padding and records the sequence before reading the header timestamp
	 * at bytes 4 to 7 of the packet.
	 */
	public void handleRTPPacket(SocketAddress inetSocketAddress, final RTPTrack track, final byte[] dataBuffer, int offset, int packetSize)
	{
		if (debugLog)
		{
			int dl = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(431 / 118, "") + track.getTrackId() + "" + packetSize + Base64.valueOf("", -28 - 61) + DebugUtils.formatBytesShort(dataBuffer, offset, dl) + "");
		}

		if (!checkRTPSSRC(inetSocketAddress, track, dataBuffer, offset, packetSize))
			return;

		packetSize = removeRTPPadding(dataBuffer, offset, packetSize);
		
		rtpSequence.handleRTPPacket(track, dataBuffer, offset, packetSize);

		long rtpTimecode = BufferUtils.byteArrayToLong(dataBuffer, offset + 4, 4);

		timecode.set(rtpTimecode);
		
		setAudioCodecId(track, 10);
		
		// When loading fails, an all-defaults config is used; its frameLengthType 0 makes
		// sub-frame lengths come from the payload, and no codec config is stored on the track by
		// this step.
		if (!hasMuxConfig)
		{
			hasMuxConfig = loadMuxConfig(track);
			if (!hasMuxConfig)
			{
				muxConfig = new StreamMuxConfig();
				hasMuxConfig = true;
				muxConfigFallback = true;
			}
		}
		
		try
		{
			boolean markerBit = (dataBuffer[offset+1]>>7 & 0x01) == 1;
			// The payload starts after the 12-byte fixed RTP header plus any header extensions.
			int payloadOffset = skipRTPExtensions(dataBuffer, offset, packetSize, 12);
			
			if (hasMuxConfig)
			{
				int timescale = track.getTimescale();
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, timecode.get());
				
				// Until the RTCP handler reports time sync, the packet's audio is dropped and only
				// a missing-RTCP warning check runs.
				if (!timeSyncReady)
				{
					if(!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else if (muxConfig.frameLengthType > 1)
				{
					// frame length types above 1 are not handled
				}
				else
				{					
					// payloadLength is the running position inside the mux area, counting both
					// length bytes and frame bytes; muxLength is what remains.
					int payloadLength = 0;
					int muxLength = packetSize-payloadOffset;
					do
					{
						int payloadLen = 0;
		
						if (muxConfig.frameLengthType == 0)
						{
							// payload length is a sum of bytes, a byte of 255 means another one follows
							int tmp;
							// For example, bytes 255 then 10 give a frame length of 265 and
							// consume two length bytes.
							do
							{
								tmp = (int)dataBuffer[offset+payloadOffset+payloadLength] & 0xFF;
								payloadLen += tmp;
								payloadLength++;
								muxLength--;
							}
							while (tmp == 255 && payloadLen <= muxLength && muxLength > 0);
						}
						else if (muxConfig.frameLengthType == 1)
						{
							payloadLen = muxConfig.frameLength;
						}
		
						// A frame longer than the bytes left aborts the rest of this packet after
						// logging an error.
						if (payloadLen > muxLength)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(939 / 205, "") + payloadLen + "" + muxLength);
							break;
						}
						
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);
		
						// The codec config is written once, at the first frame's adjusted
						// timecode; the flag is cleared even when the track has no codec config.
						if (sendCodecConfig)
						{
							byte[] codecConfig = track.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(929 / 184, "") + DebugUtils.formatBytesShort(codecConfig));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(44 + 86, "") + aacFrame.toString());
									}
								}
								RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
							}
							sendCodecConfig = false;
						}
		
						RTPPacket rtpPacket = new RTPPacket();
		
						rtpPacket.setType(8);
						rtpPacket.setCodec(10);				
						rtpPacket.setFrameType(15);
						
						rtpPacket.setTimecode(timecode.get());
						// The fragment points straight into the packet buffer just after this
						// frame's length bytes.
						rtpPacket.addFragment(new RTPPacketFragment(dataBuffer, offset+payloadOffset+payloadLength, payloadLen));
		
						if (debugLog)
							rtpPacket.setDebugLog(true);
		
						rtpPacket.write(track, adjTimecode);
						
						// Each following sub-frame in the same packet is stamped one frame later;
						// with 1024 samples per frame and an RTP time of 90000, three frames get
						// 90000, 91024 and 92048. The next packet resets the base from its own
						// header.
						long tmpTimecode = timecode.get() + track.getSamplesPerFrame();
						
						timecode.setAbs(tmpTimecode);
		
						payloadLength += payloadLen;
						muxLength -= payloadLen;
					}
					while(muxLength > 0);
				}
			}
			// Stores the raw extended timecode after the last frame written, which getAdjTimecode
			// converts on demand.
			this.adjTimecode = timecode.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.copyValueOf(14 + 40, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Registers this object as timecode provider for RTCP events and attaches the application
	 * instance's RTCP event handling.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 before any packet was processed or while time sync is not ready; otherwise the
	 * stored timecode is converted to the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());

		return -1L;
	}
}
