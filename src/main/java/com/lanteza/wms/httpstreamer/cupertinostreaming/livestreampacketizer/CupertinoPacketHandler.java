/*
 * Turns a live stream's FLV-style audio (type 8), video (type 9) and data (type 18) packets into
 * segment chunks that it hands to an ICupertinoChunkWriter. Packets enter through handlePacket,
 * which can reorder them through a wall-clock sorter. It then holds back video until the first key
 * frame, drops late packets, builds codec info from H.264, AAC or MP3 headers, and moves AAC and
 * MP3 timestamps onto a sample-counted 90 kHz clock. Each packet becomes a CupertinoPacketHolder,
 * with audio batched into group holders, and goes to handleHolder. handleHolder queues holders in
 * pendingHolders while codecs are unresolved or a chunk boundary is waiting, then replays the
 * queue through handleHolderInternal, which picks the boundaries and drives startChunk, addToChunk
 * and endChunk. setChunkWriter must be called before packets arrive.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	static private final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;
	
	/**
	 * Video packets are not muxed while this is true; the first key frame clears it, and
	 * clearState or resetStream sets it again.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track, or -1 before any. A packet older than its track's value is
	 * treated as late and dropped; equal timecodes pass.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * Last decoded AAC config; raw AAC frames read their sample count and rate from it to advance
	 * aacSamplePosition.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Running AAC clock in samples: the rate it was seeded at, and the sample index of the last
	 * frame, both -1 until the first raw frame.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1L;
	/**
	 * Same sample-counted clock for MP3; the rate comes from each frame header rather than from a
	 * config packet.
	 */
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1L;
	/**
	 * Audio holder being filled; it is sent to handleHolder once it holds audioGroupCount packets,
	 * then cleared.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;
	/**
	 * Stream codec ids taken from publish metadata; -1 means not yet known. They stay fixed once
	 * configResolved is set.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * False while codec ids are still being waited for; every holder is queued until it becomes
	 * true.
	 */
	private boolean configResolved = false;
	/**
	 * Timecode of the first holder seen before resolution; the waitForCodecTime limit is measured
	 * from it.
	 */
	private long firstTimecode = -1L;
	/**
	 * Value passed to the writer's startChunk: 1 by default, 2 for MP3-only and 3 for AAC-only
	 * output.
	 */
	private int chunkMode = 1;
	/**
	 * Holders waiting to be written, in arrival order; handleHolder replaces the list after each
	 * flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	private int audioGroupCount = 3;		// audio group count
	
	/**
	 * Timing limits in milliseconds of packet timecode: the codec wait before resolving anyway,
	 * and the chunk length that key-frame boundaries are aligned to.
	 */
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Pending queue size above which config is resolved or the current chunk is flushed, so the
	 * queue can't grow without end.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition-time offset is added to the timecode before it is compared
	 * with chunkEndPts.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Reorder window passed to the packet sorter; zero or less handles packets as they arrive.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Scratch buffer and header object reused for every MP3 frame, created on the first one.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null; 
	
	/**
	 * Codec info for the chunk being built, each sent to the writer at most once per chunk as the
	 * Sent flags record.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoInfoSent = false;
	/**
	 * End timecode of the last audio holder seen; once it reaches chunkStartTime, the audio up to
	 * the new key frame is in the current chunk.
	 */
	private long lastAudioEndTime = -1;
	/**
	 * Timecode of the key frame that will start the next chunk; chunkHasKey marks that such a
	 * frame is known.
	 */
	private long chunkStartTime = -1;
	private boolean chunkHasKey = false;
	/**
	 * Timecode of the first packet in the current chunk, -1 between chunks.
	 */
	private long chunkStartTimecode = -1;
	/**
	 * Current chunk's aligned boundary window, taken from its first key frame; a later key frame
	 * at or past chunkEndPts starts a new chunk.
	 */
	private long chunkStartPts = -1;
	private long chunkEndPts = -1;
	private long chunkKeyCount = 0;
	/**
	 * chunkStarted records whether the writer's startChunk has been called. chunkEndNeeded defers
	 * endChunk until the next muxable packet arrives.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndNeeded = false;
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Video config packet seen while waiting for a key frame; it is emitted just ahead of the next
	 * muxed video packet.
	 */
	private AMFPacket pendingVideoConfig = null;	

	private boolean defaultEnabled = true;
	private String streamName = null;
	private int lateAudioCount = 0;
	private int lateVideoCount = 0;
	private boolean warnLateAudio = true;
	private boolean warnLateVideo = true;
	/**
	 * Set by resetStream so the next key frame (or next audio packet in audio-only mode) starts a
	 * new chunk; cleared once used.
	 */
	private boolean forceNewChunk = false;
	/**
	 * Latest codec info decoded from the stream, attached to every later holder of that track.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public CupertinoPacketHandler()
	{
	}
	
	public void startStream(IMediaStream stream)
	{
		// Starts from fresh late-packet counters, key-frame wait and sorter before the start is
		// logged.
		this.clearState();
		
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.valueOf("", 21 - -62) + buildStreamName(stream) + "");		
	}

	/**
	 * Like clearState, but it also sets forceNewChunk so output after the reset begins in a new
	 * chunk. Chunk, codec and pending-queue state is kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		warnLateAudio = true;
		warnLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		forceNewChunk=true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void clearState()
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		warnLateAudio = true;
		warnLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();		
	}
	
	private final String buildStreamName(IMediaStream stream)
	{
		// Joins application name, instance name and stream name into the label used in log lines.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	 /**
	  * With sorting on, each packet is stored with the current wall-clock milliseconds, and every
	  * packet the sorter releases for the packetSortTime window is handled in the returned order;
	  * the call may release none.
	  */
	 public void handlePacket(IMediaStream stream, AMFPacket dataPacket)
	 {
		if(packetSortTime <= 0)
		{
			this.handlePacketSorted(stream, dataPacket);
		}
		else
		{
			long ts = System.currentTimeMillis();
			packetSorter.addPacket(dataPacket, ts);
			List<AMFPacket> packets =  packetSorter.getPackets(ts, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket packet : packets)
				{
					this.handlePacketSorted(stream, packet);
				}
			}
		}
	 }
	
	 /**
	  * Records the stream label for warnings logged later from handleHolderInternal, then handles
	  * the packet.
	  */
	 public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	 {
		 streamName = buildStreamName(stream);
		 this.handlePacket(stream, packet, false);
	 }

	 public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isSorted)
	 {
		try
		{
			// The timecode is in milliseconds, as the times-90 conversions to the 90 kHz clock
			// below assume.
			long packetTime = packet.getAbsTimecode();
			int packetType = packet.getType();
			boolean isConfigPacket = false;
	
			boolean muxPacket = false;
			boolean isKeyFrame = false;
			int frameCodec = -1;
			int packetSize = packet.getSize();
			// Zero-size packets are ignored, though the late-packet check at the end still runs.
			if(packetSize > 0)
			{
				muxPacket = true;
				
				// Codec ids are filled from publish metadata only until config resolves; each is
				// set once and logged with whether it can be chunked.
				if(configResolved == false)
				{
					if(videoCodecId == -1)
					{
						int publishVideoCodecId = stream.getPublishVideoCodecId();
						if(publishVideoCodecId != -1)
						{
							videoCodecId = publishVideoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", -52 - 1) + buildStreamName(stream) + FileChunk.copyValueOf(37 * 27, "") + FLVUtils.videoCodecToString(publishVideoCodecId) + FileChunk.copyValueOf(63 - 48, "") + isValidVideoCodec(videoCodecId));
						}
					}

					if(audioCodecId == -1)
					{
						int publishAudioCodecId = stream.getPublishAudioCodecId();
						if(publishAudioCodecId != -1)
						{			
							audioCodecId = publishAudioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(62 + 29, "") + buildStreamName(stream) + Base64.valueOf("", 33 * 61) + FLVUtils.audioCodecToString(publishAudioCodecId) + Base64.valueOf("", 277 / 89) + isValidAudioCodec(audioCodecId));
						}
					}
				}				
				
				if(packetType == 9)		// video
				{
					isConfigPacket = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					frameCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					if(isConfigPacket)
					{
						switch(videoCodecId)
						{
							case 7:		// H.264
								// H.264 config follows the 5-byte FLV video tag header, so at
								// least 6 bytes are needed. The bytes after the header are copied
								// as the codec config.
								H264CodecConfigInfo h264ConfigInfo = packetSize > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if(h264ConfigInfo != null){
									byte[] codecConfig = new byte[packetSize - 5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
									
									videoConfigInfo = new MediaCodecInfoVideo();
									videoConfigInfo.setCodecId(7);
									videoConfigInfo.setVideoLevel(h264ConfigInfo.levelIDC);
									videoConfigInfo.setVideoProfile(h264ConfigInfo.profileIDC);
									videoConfigInfo.setVideoWidth(h264ConfigInfo.width);
									videoConfigInfo.setVideoHeight(h264ConfigInfo.height);
									videoConfigInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
									videoConfigInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
									videoConfigInfo.setFrameRate(h264ConfigInfo.frameRate);
									videoConfigInfo.setCodecConfig(codecConfig);

									if(logVideoConfig)
									{
										// Picks between two log calls by whether the stream is
										// Baseline profile (66) at level 3.0 (30) or below; logged
										// once.
										String codecStr = FileChunk.copyValueOf(40 - 54, "") + h264ConfigInfo.profileIDC + "" + h264ConfigInfo.levelIDC;
										
										if (h264ConfigInfo.profileIDC==66 && h264ConfigInfo.levelIDC<=30)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(-20 - -49, "") + buildStreamName(stream) + FileChunk.copyValueOf(4 + 115, "") + codecStr + FileChunk.copyValueOf(43 * 39, "") + h264ConfigInfo.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 821 / 239) + buildStreamName(stream) + FileChunk.copyValueOf(631 / 139, "") + codecStr + Base64.valueOf("", 139 / 40) + h264ConfigInfo.toString());
										logVideoConfig = false;
									}
								}
								break;
						}
					}
					
					// While waiting, non-key video is dropped; a config packet is kept in
					// pendingVideoConfig so the decoder still gets it before the first key frame.
					if(waitingForKeyFrame)
					{
						if(isKeyFrame)
							waitingForKeyFrame = false;
						else if(isConfigPacket)
						{
		    				muxPacket = false;
							pendingVideoConfig = packet;
						}
						else
		    				muxPacket = false;
					}
				}
				else if(packetType == 8)		// audio
				{
					isConfigPacket = FLVUtils.isAudioCodecConfig(packet);
					frameCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					if(isConfigPacket)
					{
						if(frameCodec == 10)		// AAC
						{
							// AAC config follows the 2-byte FLV audio header; 4 bytes is the
							// minimum, leaving a 2-byte AudioSpecificConfig.
							aacFrame = packetSize >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if(aacFrame != null)
							{
								byte[] codecConfig = new byte[packetSize - 2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
								
								audioConfigInfo = new MediaCodecInfoAudio();
								audioConfigInfo.setCodecId(10);
								audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioConfigInfo.setAudioChannels(aacFrame.getChannels());
								audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioConfigInfo.setCodecConfig(codecConfig);

								if(logAudioConfig)
								{
									String codecStr = FileChunk.copyValueOf(1 - 33, "") + aacFrame.getProfileObjectType();
									
									// Picks between two log calls by whether the AAC stream has at
									// most 2 channels and at most 48 kHz; logged once.
									if (aacFrame.getChannels()<=2 && aacFrame.getSampleRate()<=48000)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(-65 - 20, "") + buildStreamName(stream) + FileChunk.copyValueOf(53 - 15, "") + codecStr + FileChunk.copyValueOf(60 - -50, "") + aacFrame.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(21 - 33, "") + buildStreamName(stream) + FileChunk.copyValueOf(-56 - -16, "") + codecStr + FileChunk.copyValueOf(35 + 66, "") + aacFrame.toString());
									logAudioConfig = false;
								}
							}
						}
					}
					
					// MP3 has no config packet, so the first frame whose 4-byte header (after the
					// FLV tag byte) syncs defines audioConfigInfo; later frames skip this.
					if(frameCodec == 2 && audioConfigInfo == null && packet.getSize() >= 5)		// MP3
					{
						// decode the MP3 frame header that follows the FLV audio tag byte
						byte[] header = new byte[4];					
						MP3HeaderData mp3_header_data = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, header, 0, 4);
						int sync_header = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3_header_data);
						if(sync_header != 0)
						{
							MP3BufferedDecoder.decodeHeader(sync_header, 0, mp3_header_data);
							
							// Mode 3 is single channel; every other MPEG audio mode is counted as
							// two channels.
							int channels = 2;
							switch(mp3_header_data.h_mode)
					 		{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:		// mono
									channels = 1;
									break;
					 			}

							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(2);
							audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3_header_data.h_layer));
							audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3_header_data));
							audioConfigInfo.setAudioChannels(channels);
							audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3_header_data));
														
							if(logAudioConfig)
							{
								String codecStr = audioConfigInfo.toCodecsStr();
								
								// Warns when the layer does not map to object type 34 and logs
								// normally when it does.
								if (audioConfigInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.copyValueOf(1136 / 183, "") + buildStreamName(stream) + Base64.valueOf("", 57 - -54) + codecStr + Base64.valueOf("", -47 - -21));
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 39 + 14) + buildStreamName(stream) + FileChunk.copyValueOf(46 - 11, "") + codecStr + Base64.valueOf("", 879 / 215));
								logAudioConfig = false;
							}
						}
					}
				}
				else if(packetType != 18)		// not data
				{
	    			muxPacket = false;
				}
				
				if(muxPacket)
				{		    	
			    	switch (packetType)
			    	{
			    		case 9:
			    		{
			    			// A video packet older than the last accepted one is dropped and
			    			// counted. The warning is logged once until the next reset.
			    			if(lastVideoTimecode >= 0 && packetTime < lastVideoTimecode)
			    			{
			    				if(warnLateVideo)
			    				{
				    				//late packet
				    				WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.valueOf("", 270 / 88) + buildStreamName(stream) + Base64.valueOf("", 324 / 83) + packetTime + "" + lastVideoTimecode);
				    				warnLateVideo = false;
			    				}
			    				lateVideoCount++;
			        			break;
			    			}
	
			    			lastVideoTimecode = packetTime;
			    			lateVideoCount = 0;
			    			
			    			if (muxPacket)
			    			{
			    				if(pendingVideoConfig != null)
			    				{
				    				// The held config takes the triggering packet's timecode and
				    				// 90 kHz time (ms times 90), so it sorts just ahead of it.
				    				CupertinoPacketHolder videoConfigHolder = new CupertinoPacketHolder(pendingVideoConfig, 9, frameCodec, true, packetTime, packetTime * 90);
				    				pendingVideoConfig = null;
			    					handleHolder(videoConfigHolder);
			    				}
			    				CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, 9, frameCodec, isConfigPacket, packetTime, packetTime * 90);
			    				packetHolder.setKey(isKeyFrame);
			    				packetHolder.setCodecInfo(videoConfigInfo);
			        			handleHolder(packetHolder);
			    			}
			    			break;
			    		}
			    		case 8:
						{
			    			if(lastAudioTimecode >= 0 && packetTime < lastAudioTimecode)
			    			{
			    				if(warnLateAudio)
			    				{
				    				//late packet
				    				WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.copyValueOf(44 - -18, "") + buildStreamName(stream) + Base64.valueOf("", 56 - 16) + packetTime + "" + lastAudioTimecode);
				    				warnLateAudio = false;
			    				}
			    				lateAudioCount++;
			        			break;
			    			}
	
			    			lastAudioTimecode = packetTime;
			    			lateAudioCount = 0;

			    			// Default 90 kHz time: 1000 ms gives 90000. AAC and MP3 frames may
			    			// replace it with a sample-counted value below.
			    			long ptsTime = packetTime * 90;
			    			
			    			if(packetSize >= 5 && frameCodec == 2)
			    			{
			    				if(mp3HeaderBytes == null)
			    				{
			    					mp3HeaderBytes = new byte[4];		    					
			    					mp3HeaderData = new MP3HeaderData();
			    				}
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int sync_header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
								if(sync_header != 0)
								{
									MP3BufferedDecoder.decodeHeader(sync_header, 0, mp3HeaderData);
									
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
				
									// The clock advances by samplesPerFrame while it agrees with
									// the packet time. For example, at 44100 Hz the position moves
									// from 44100 to 45252 after 1152 samples, which is 1026 ms. A
									// packet stamped 1026 then gets round(90000*45252/44100) =
									// 92351 instead of 92340.
									if(mp3SampleRate != -1 && mp3SampleRate == frequency)
									{
									    long newPos = mp3SamplePosition + samplesPerFrame;									    
										long ptsCalcTime = Math.round((1000.0 * newPos) / mp3SampleRate);
										int ptsDrift = (int)Math.abs(ptsCalcTime - packetTime);
	
										if(debugMP3Timecodes)
											System.out.println(Base64.valueOf("", -25 - 55)+ptsDrift+FileChunk.copyValueOf(65 - 35, "")+ptsCalcTime+""+packetTime+""+mp3SampleRate);
										
										if(ptsDrift <= 1)
										{
											// calc as is
											ptsTime = Math.round((double)(90000L * newPos) / mp3SampleRate);
											mp3SamplePosition = newPos;
										}
										else
										{
											// correct timecode
											mp3SamplePosition = Math.round(packetTime * mp3SampleRate / 1000.0);
											if(debugMP3Timecodes)
												System.out.println(FileChunk.copyValueOf(19 * 59, "")+mp3SamplePosition);
										}
				
									}
									else
									{
										// The first frame, or a rate change, seeds the position
										// from the packet time with no adjustment.
										mp3SampleRate = frequency;
										mp3SamplePosition = Math.round(packetTime * mp3SampleRate / 1000.0);
									}
								}
			    			}
			    			else if(isConfigPacket == false && frameCodec == 10)
			    			{
								if(aacFrame != null)
			    				{
		    						if(aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
		    						{
									    long newPos = aacSamplePosition + aacFrame.getSampleCount();
									    
			    						long ptsCalcTime = Math.round((1000.0 * newPos) / aacSampleRate);
			    						int ptsDrift = (int)Math.abs(ptsCalcTime - packetTime);
			    						if(debugAACTimecodes)
			    							System.out.println(Base64.valueOf("", 576 / 102)+ptsDrift+Base64.valueOf("", 9 * 43)+ptsCalcTime+""+packetTime+""+aacSampleRate);
			    						if(ptsDrift <= 1)
			    						{
											// calc as is
											ptsTime = Math.round((double)(90000L * newPos) / aacSampleRate);
											aacSamplePosition = newPos;
			    						}
										else
										{
											// correct timecode
											aacSamplePosition = Math.round(packetTime * aacSampleRate / 1000.0);
				    						if(debugAACTimecodes)
				    							System.out.println(Base64.valueOf("", 68 + 17)+aacSamplePosition);
										}
		    						}
		    						else
		    						{
		    							aacSampleRate = aacFrame.getSampleRate();
		    							aacSamplePosition = Math.round(packetTime * aacSampleRate / 1000.0);
		    						}
			    				}
			    			}
			    			
			    			if (muxPacket)
			    			{
								CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, 8, frameCodec, isConfigPacket, packetTime, ptsTime);
								packetHolder.setCodecInfo(audioConfigInfo);
								// Audio holders are grouped by count, not duration; with
								// audioGroupCount 1 or less, each packet is sent alone. The group
								// keeps its first packet's times and codec info.
								if(audioGroupHolder == null)
								{
									audioGroupHolder = new CupertinoPacketHolder(null, 8, frameCodec, false, packetTime, ptsTime);
									audioGroupHolder.setCodecInfo(audioConfigInfo);
								}
								audioGroupHolder.addHolder(packetHolder);
								if(audioGroupHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioGroupHolder);
									audioGroupHolder = null;
								}
			    			}
			    			break;
						}
			    		case 18:
						{
							// Data packets older than the last one are dropped silently and are
							// not counted as late.
							if(lastDataTimecode >= 0 && packetTime < lastDataTimecode)
								break;
							lastDataTimecode = packetTime;
							if (muxPacket)
							{
								long ptsTime = packetTime * 90;
								CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, 18, -1, isConfigPacket, packetTime, ptsTime);
								packetHolder.setKey(isKeyFrame);
			        			handleHolder(packetHolder);
							}
			        		break;
			        	}
			    	}
				}
			}	// end if(packetSize > 0)
		}
		catch(Exception e)
		{
			// A failure abandons only this packet; the late-packet check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 25 - 9) + e.toString());
			e.printStackTrace();
		}

		// More than 10 late packets in a row on either track resets the stream, forcing a new
		// chunk. Each on-time packet of that track zeroes its count.
		if(lateAudioCount > 10 || lateVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.copyValueOf(105 - 6, "") + buildStreamName(stream) + FileChunk.copyValueOf(60 - 57, "") + lateAudioCount + "" + lateVideoCount + Base64.valueOf("", 169 / 36));
			lateAudioCount = 0;
			lateVideoCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Queues the holder if told to, and on a flush replays the whole queue, including that holder,
	 * in order. Holders that ask again to be queued are carried into the new list.
	 */
	public void handleHolder(CupertinoPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult handlerHolderResult = handleHolderInternal(packetHolder, false, pendingHolders.size());
			if(handlerHolderResult.addToPending)
				pendingHolders.add(packetHolder);
			if(handlerHolderResult.flushRequired)
			{
				List<CupertinoPacketHolder> tmpHolders = new ArrayList<CupertinoPacketHolder>();
				for(CupertinoPacketHolder holder : pendingHolders)
				{
					// Replayed holders pass a pending count of 0, so the pending-size limits can't
					// trigger again during the replay.
					handlerHolderResult = handleHolderInternal(holder, true, 0);
					if(handlerHolderResult.addToPending)
						tmpHolders.add(holder);
				}
				pendingHolders.clear();
				pendingHolders = tmpHolders;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 59 * 5) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return (videoCodecId == 7);
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		return (audioCodecId == 10 || audioCodecId == 2);
	}

	/**
	 * Decision returned for one holder: addToPending means it was not written and must wait in the
	 * queue; flushRequired means the queue should be replayed.
	 */
	class HandlerHolderResult
	{
		boolean addToPending = false;
		boolean flushRequired = false;
	}
	
	/**
	 * Until codecs resolve, every holder is queued. After that it chooses between three boundary
	 * strategies (audio plus video, video only, or audio only), writes the holder or marks it to
	 * wait, and flags a flush when a boundary is reached.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder packetHolder, boolean holderPending, int numPendingHolders)
	{
		HandlerHolderResult handlerHolderResult = new HandlerHolderResult();

		long pktTimecode = packetHolder.getTimecode();
		// pktTimeStamp starts equal to pktTimecode and only differs for video when chunkBreakOnPTS
		// adds the composition offset. Audio group holders have no packet and get no offset.
		long pktTimeStamp = packetHolder.getTimecode();
		int pktType = packetHolder.getType();
		long timeStampOffset = 0;
		if(pktType == 9)
		{
			AMFPacket packet = packetHolder.getPacket();
			if(packet != null)
				timeStampOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		}
		
		if(chunkBreakOnPTS)
			pktTimeStamp += timeStampOffset;		// add PTS Offset

		long pktTimecodeEnd = pktTimecode + packetHolder.getDuration();
		int pktCodec = packetHolder.getCodec();
		boolean doMux = true;

		// Resolution happens when both ids are known, when more than maxSaveHolderSize holders are
		// queued, or when queued timecodes span more than waitForCodecTime. For example, with
		// audio never announced, a holder at 9001 ms past the first one forces resolution and
		// replays the queue.
		if(configResolved == false)
		{
			if(firstTimecode == -1L)
				firstTimecode = pktTimecode;
			
			if(videoCodecId != -1 && audioCodecId != -1)
			{
				configResolved = true;
				handlerHolderResult.addToPending = true;
				handlerHolderResult.flushRequired = true;
			}
			else if(numPendingHolders > maxSaveHolderSize || (pktTimecode - firstTimecode) > waitForCodecTime)
			{
				configResolved = true;
				handlerHolderResult.addToPending = true;
				handlerHolderResult.flushRequired = true;
			}
			else
			{
				handlerHolderResult.addToPending = true;
			}
			
			if(configResolved)
			{
				// These warnings report codecs the chunks can't carry; they do not stop
				// resolution.
				if (videoCodecId!=-1 && videoCodecId!=7)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.copyValueOf(822 / 167, ""), Base64.valueOf("", 119 - 85), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
				if (videoCodecId==7 && (audioCodecId!=-1 && audioCodecId!=10 && audioCodecId!=2))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.valueOf("", 57 * 25), FileChunk.copyValueOf(33 * 33, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)+FileChunk.copyValueOf(641 / 186, "")+FLVUtils.audioCodecToString(audioCodecId)));
				if (audioCodecId!=-1 && audioCodecId!=10 && audioCodecId!=2)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.copyValueOf(957 / 180, ""), FileChunk.copyValueOf(18 - 22, ""), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));
				// audio-only chunks: 2 for MP3, 3 for AAC
				if(audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					chunkMode = 2;
				else if(audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					chunkMode = 3;
			}
			// Every path in the unresolved phase returns with addToPending set, so nothing is
			// written before resolution.
			return handlerHolderResult;
		}
		
		boolean flushChunk = false;

		// Holders with an unsupported codec, and video in MP3-only mode, are neither written nor
		// queued, so they are dropped.
		if(pktType == 8)
		{
			if (isValidAudioCodec(pktCodec)==false)
				doMux = false;
		}
		else if(pktType == 9)
		{
			if (isValidVideoCodec(pktCodec)==false)
				doMux = false;
			else if(chunkMode == 2)
				doMux = false;
		}
		
		if(doMux == true)
		{
			// A boundary flagged earlier is closed here with this packet's timecode, and all
			// per-chunk state is cleared before the packet is placed.
			if(chunkEndNeeded)
			{
				endChunk(pktTimecode);
				chunkAudioCodecInfo = null;
				chunkVideoCodecInfo = null;
				chunkStartTimecode = -1;
				chunkStartTime = -1;
				chunkStartPts = -1;
				chunkEndPts = -1;
				chunkHasKey = false;
				chunkKeyCount = 0;
				chunkEndNeeded = false;
				audioInfoSent = false;
				videoInfoSent = false;
				lastAudioEndTime = -1;
			}
			
			if(chunkStartTimecode == -1)
			{
				chunkStartTimecode = pktTimecode;
			}
	
			if(isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				boolean resetChunk = false;
				
				if(pktType == 9)
				{
					// Once the next chunk's key frame is known, later video waits in the queue. A
					// second key frame forces the flush.
					if(chunkHasKey)
					{
						handlerHolderResult.addToPending = true;

						if(packetHolder.isKey())
							resetChunk = true;
					}
					else if(packetHolder.isKey())
					{
						int resetChunkOverride = 0;
						MediaCodecInfoVideo videoConfig = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if(videoConfig != null)
						{
							// Reset chunk when video config changes
							if(chunkVideoCodecInfo != null && chunkVideoCodecInfo.equals(videoConfig) == false)
								resetChunkOverride++;
							if(chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = videoConfig;
						}
						
						if(forceNewChunk)
						{
							resetChunkOverride++;
							forceNewChunk = false;
						}

						chunkKeyCount++;		// track number of key frames in this chunk
						// Boundaries are aligned to multiples of the target. For example, with a
						// key frame at 23456 and a target of 10000, chunkEndPts is 10000*(2+1) =
						// 30000. chunkDurationTarget must be positive or this divides by zero.
						if(chunkStartPts < 0)
						{
							// calc target chunk pts (PCR) start/end times for even sized chunks
							chunkStartPts = pktTimeStamp;
							chunkEndPts = chunkDurationTarget * ((pktTimeStamp / chunkDurationTarget) + 1);
						}
						
						// A key frame starts a new chunk when the video config changed, a reset
						// forced it, there are too many key frames, time went backwards, or the
						// aligned end was reached. It is then queued to start the next chunk.
						if(resetChunkOverride > 0 || chunkKeyCount > maxChunkKeyCount || ((pktTimecode < chunkStartTimecode) || (pktTimeStamp >= chunkEndPts)))
						{
							chunkStartTime = pktTimecode;
							chunkHasKey = true;
							handlerHolderResult.addToPending = true;
						}
					}
				}
				else if(pktType == 8)
				{
					if(chunkAudioCodecInfo == null)
						chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
					lastAudioEndTime = pktTimecodeEnd;
				}

				// The chunk is flushed once audio has caught up to the new key frame's time, or
				// the queue is too long. The audio holder that triggers it is queued for the next
				// chunk.
				if(chunkHasKey && (numPendingHolders > maxSaveHolderSize || resetChunk || lastAudioEndTime >= chunkStartTime))
				{
					flushChunk = true;
					if(pktType == 8)
						handlerHolderResult.addToPending = true;
				}
			}
			else if(isValidVideoCodec(videoCodecId))
			{
				// Video only: a boundary key frame flushes immediately and is itself queued to
				// open the next chunk.
				if(packetHolder.isKey())
				{
					boolean resetChunkOverride = false;
					MediaCodecInfoVideo videoConfig = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if(videoConfig != null)
					{
						// Reset chunk when video config changes
						if(chunkVideoCodecInfo != null && chunkVideoCodecInfo.equals(videoConfig) == false)
							resetChunkOverride = true;
						if(chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoConfig;
					}
					
					if(forceNewChunk)
					{
						resetChunkOverride = true;
						forceNewChunk = false;
					}

					chunkKeyCount++;		// track number of key frames in this chunk
					if(chunkStartPts < 0)
					{
						// calc target chunk pts (PCR) start/end times for even sized chunks
						chunkStartPts = pktTimeStamp;
						chunkEndPts = chunkDurationTarget * ((pktTimeStamp / chunkDurationTarget) + 1);
					}

					if(resetChunkOverride || chunkKeyCount > maxChunkKeyCount || ((pktTimecode < chunkStartTimecode) || (pktTimeStamp >= chunkEndPts)))
					{
						chunkStartTime = pktTimecode;
						chunkHasKey = true;
						flushChunk = true;
						handlerHolderResult.addToPending = true;
					}
				}
			}
			else
			{
				// Audio only (or no valid video): the chunk ends by duration alone. For example,
				// with a start of 0 and a target of 10000, a holder ending at 10020 is written and
				// the chunk is then marked to end.
				boolean resetChunkOverride = false;
				
				if(forceNewChunk)
				{
					resetChunkOverride = true;
					forceNewChunk = false;
				}
				
				if(resetChunkOverride || numPendingHolders > maxSaveHolderSize || pktTimecodeEnd < chunkStartTimecode || (pktTimecodeEnd - chunkStartTimecode) >= chunkDurationTarget)
					flushChunk = true;
			}
	
			// Holders not queued are written now. The writer chunk opens lazily at
			// chunkStartTimecode, and codec info goes out once per chunk before the first packet.
			if(handlerHolderResult.addToPending == false)
			{
				if(chunkStarted == false)
				{
					startChunk(chunkStartTimecode);
					chunkStarted = true;
				}
	
				if(packetHolder.getType() == 8 && chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
	
				if(chunkAudioCodecInfo != null && audioInfoSent == false)
				{	
					chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
					audioInfoSent = true;
				}
	
				if(chunkVideoCodecInfo != null && videoInfoSent == false)
				{	
					chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
					videoInfoSent = true;
				}
	
				// Types the writer doesn't packetize are skipped without being queued; any other
				// type is written.
				boolean packetizeData = true;
				switch(packetHolder.getType())
				{
					case 9:
						packetizeData = chunkWriter.isPacketizeVideo();
						break;
					case 8:
						packetizeData = chunkWriter.isPacketizeAudio();
						break;
					case 18:
						packetizeData = chunkWriter.isPacketizeData();
						break;
				}						
				if(packetizeData)
					addToChunk(packetHolder);
			}
			
			// Marks the open chunk to end at the next muxable packet; the flush makes handleHolder
			// replay the queued holders into the new chunk.
			if(flushChunk)
			{
				if(chunkStarted)
				{
					chunkEndNeeded = true;
					chunkStarted = false;
				}
				handlerHolderResult.flushRequired = true;
			}
		}
		
		return handlerHolderResult;
	}

	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkMode, videoCodecId, audioCodecId, timecode);
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addToChunk(CupertinoPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}
	
	/**
	 * Number of audio packets batched into one holder before handling.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	
	/**
	 * Maximum timecode span, in ms, to wait for both codec ids before chunking with what is known.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}
	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Chunk length target in timecode milliseconds; it must be positive because key-frame
	 * boundaries divide by it.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before packets arrive; chunk start, add, end and the audio-only mode check all
	 * call the writer.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	/**
	 * When true, AAC clock drift and resyncs are printed to standard output.
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Above this many queued holders, config resolution or a chunk flush is forced.
	 */
	public void setMaxSaveHolderSize(int saveHolderSize)
	{
		this.maxSaveHolderSize = saveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * A chunk holding more key frames than this starts a new chunk on the next key frame.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Sort window handed to the packet sorter; zero or less turns sorting off.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Chooses whether video boundaries compare timecode plus composition offset, or the timecode
	 * alone, against chunkEndPts.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
}
