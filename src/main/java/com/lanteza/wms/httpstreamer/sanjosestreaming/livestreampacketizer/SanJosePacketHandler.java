/*
 * Groups live stream packets into chunks and hands them to an ISanJoseChunkWriter. handlePacket
 * optionally buffers packets in a LiveReceiverPacketSorter. handlePacketSorted then picks up
 * metadata and codec configuration, drops video until a key frame, drops packets whose timecode
 * goes backwards, and wraps each kept packet in a SanJosePacketHolder. handleHolder and
 * handleHolderInternal decide from that holder whether to write it to the current chunk or hold it
 * in pendingHolders. They end a chunk at a key frame once the duration target, the key frame limit
 * or a codec change is reached, then replay the held holders into the next chunk. setChunkWriter
 * must be called before any holder is written, because the chunk methods use the writer directly.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	
	/**
	 * Set by resetStream and cleared by the next chunk-break check that reads it; while set, that
	 * check treats the stream as changed and forces a chunk break.
	 */
	private boolean streamReset = false;
	/**
	 * While true, video packets are dropped until a key frame arrives, so each chunk's video can
	 * start decodable.
	 */
	private boolean awaitingKeyFrame = true;
	/**
	 * The three last timecodes use -1 for "none seen yet", so the first packet of each kind is
	 * never treated as going backwards.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	
	/**
	 * Last decoded AAC configuration; needed to track the AAC sample position, which uses its
	 * sample rate and samples per frame.
	 */
	private AACFrame audioConfigFrame = null;
	
	private int audioSampleRate = -1;
	/**
	 * Running AAC sample count, measured at audioSampleRate, for the next expected frame.
	 */
	private long audioSamplePosition = -1;
	
	private SanJosePacketHolder pendingHolder = null;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * False until both published codec ids are known or the codec wait gives up; until then
	 * holders are only queued.
	 */
	private boolean initialWaitDone = false;
	private long firstHolderTimecode = -1;
	private int chunkNumber = 1;
	/**
	 * Holders held back by handleHolderInternal (addHolder true), replayed in order when a flush
	 * is requested.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	/**
	 * Timing limits are in milliseconds of stream timecode; waitForCodecTime caps how long holders
	 * are queued waiting for codec ids.
	 */
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue length beyond which codec waiting stops and a pending chunk break is forced.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break points are compared using the presentation time (timecode plus
	 * composition offset) rather than the decode timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less processes packets directly; a positive value routes them through packetSorter
	 * with this window.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	
	private long lastAudioEndTimecode = -1;
	/**
	 * Decode timecode of the key frame at which the current chunk is due to end; audio keeps going
	 * to the old chunk until it reaches this point.
	 */
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTime = -1;
	private long chunkFirstVideoTime = -1;
	/**
	 * Next multiple of chunkDurationTarget after the chunk's first key frame; a key frame at or
	 * past it triggers a break.
	 */
	private long chunkTargetEnd = -1;
	
	private long chunkKeyFrameCount = 0;
	private boolean chunkStarted = false;
	/**
	 * Set when a chunk has ended; the next holder processed closes the chunk with its own timecode
	 * and clears the per-chunk state.
	 */
	private boolean chunkEndPending = false;
	
	private ISanJoseChunkWriter chunkWriter = null;
	
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;
	
	private boolean ready = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Codec info sent to the writer once per chunk; the Sent flags are cleared when a chunk is
	 * closed, so each new chunk sends its codec info and metadata again.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioCodecSent = false;
	
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoCodecSent = false;
	
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	private int skippedAudioCount = 0;
	private int skippedVideoCount = 0;
	/**
	 * True means the backwards-timecode warning may still be logged once; resets re-arm it.
	 */
	private boolean audioBackwardWarned = true;
	private boolean videoBackwardWarned = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Resets packet-level state and logs the stream path; chunk state and the queue are left as
	 * they are.
	 */
	public void startStream(IMediaStream stream)
	{
		this.resetState();
	    WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.valueOf("", 25 * 27) + getStreamPath(stream) + "");
	}

	/**
	 * Clears the same packet state as resetState and also sets streamReset, so the next
	 * chunk-break check starts a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		skippedAudioCount = 0;
		skippedVideoCount = 0;
		audioBackwardWarned = true;
		videoBackwardWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingKeyFrame = true;
		streamReset = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		skippedAudioCount = 0;
		skippedVideoCount = 0;
		audioBackwardWarned = true;
		videoBackwardWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application, instance and stream names for log messages.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+
				""+
				stream.getStreams().getAppInstance().getName()+
				""+
				stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * With sorting on, the current packet is added first and then only the packets the sorter
	 * releases for this time window are processed, possibly none or several at once.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean frameLogging)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet, frameLogging);
		else
		{
			long timeNow = System.currentTimeMillis();
			this.packetSorter.addPacket(packet, timeNow);
			List<AMFPacket> sortedPackets = this.packetSorter.getPackets(timeNow, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(stream, sortedPacket, frameLogging);
			}
		}
	}
	
	/**
	 * Failures inside packet handling are logged and the method still falls through to the
	 * skipped-packet check below.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean frameLogging)
	{
		try
		{
			boolean processPacket = true;
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			
			// Empty packets are ignored entirely, including for metadata and codec discovery.
			if (packet.getSize() > 0)
			{
				boolean keyFrame = false;
				boolean codecConfig = false;
				int duration = 0;
				
				// Data packets are parsed as AMF to catch a metadata packet; the most recent match
				// replaces metaDataPacket.
				if (type == 18)
				{
					try
					{
				        byte[] byteBuffer = packet.getData();
				        if (byteBuffer != null && byteBuffer.length > 0)
				        {
				            int offset = 0;
				            if (byteBuffer[0] == 0) offset++; // AMF version
				            
				            AMFDataList packetData = new AMFDataList(byteBuffer,offset, byteBuffer.length-offset); 
				            if (packetData.size() > 1 && packetData.get(0).getType() == 2)
				            {
								// A leading string of one fixed value is removed so the name check
								// below sees the next element.
								if (packetData.getString(0).equals(FileChunk.copyValueOf(33 - -25, "")))
									packetData.remove(0);
				                
					            if (packetData.size() > 1 && packetData.get(0).getType() == 2)
					            {
					            	String firstName = packetData.getString(0);
					                if (firstName.equalsIgnoreCase(Base64.valueOf("", 55 - 41)))
					                {
										this.metaDataPacket = packet;
					                }
					            }
				            }
				        }
					}		
					catch (Exception ex)
					{
						// A parse failure only skips the metadata capture; the data packet is
						// still handled below.
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.copyValueOf(49 - 50, "")+ex.toString());
					}
				}
				
				// if the meta data is still null ask the meta data provider for it
				if (this.metaDataPacket == null)
				{
	        		// Fallback asks the stream's metadata provider on every packet until metadata
	        		// is found; only the first returned packet is used.
	        		IMediaStreamMetaDataProvider mdp = stream.getMetaDataProvider();
	        		if (mdp != null)
	        		{
	            		List<AMFPacket> mdpPackets = new ArrayList<AMFPacket>();
	            		mdp.onStreamStart(mdpPackets, timecode);
	            		if (mdpPackets.size() > 0)
	            		{
	            			AMFPacket packetObj = mdpPackets.get(0);
	            			if (packetObj != null)
	            				this.metaDataPacket = packetObj;
	            		}
	        		}
				}
				
				// get the published video and audio codecs when they become available
				if (!initialWaitDone)
				{
					if (this.videoCodecId == -1)
					{
						int tmpVideoCodecId = stream.getPublishVideoCodecId();
						if (tmpVideoCodecId != -1)
						{
							this.videoCodecId = tmpVideoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(1044 / 190, "")+getStreamPath(stream)+Base64.valueOf("", -45 - -53)+FLVUtils.videoCodecToString(tmpVideoCodecId));
						}
					}
					
					if (this.audioCodecId == -1)
					{
						int tmpAudioCodecId = stream.getPublishAudioCodecId();
						if (tmpAudioCodecId != -1)
						{
							this.audioCodecId = tmpAudioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("", 919 / 189)+getStreamPath(stream)+Base64.valueOf("", 11 + 37)+FLVUtils.audioCodecToString(tmpAudioCodecId));
						}
					}
				}
				
				int audioCodec = -1;
				int videoCodec = -1;
				
				// Video tag: flags and codec come from the first byte of the FLV video header.
				if (type == 9)
				{
					codecConfig = FLVUtils.isVideoCodecConfig(packet);
					keyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					
					// get the video codec configuration data
					if (codecConfig == true)
					{
						// The switch uses the published codec id, not the per-packet codec; only 7
						// (H.264) builds codec info.
						switch (videoCodecId)
						{
							case 7:
								H264CodecConfigInfo configInfo = null;
								// The AVC configuration starts after the 5-byte FLV video header
								// (flags, packet type, 3-byte composition time); a failed decode
								// leaves the previous videoCodecInfo in place.
								if (packet.getSize() > 5)
									configInfo = H264Utils.decodeAVCC(packet.getData(), 5);
								if (configInfo != null)
								{
									byte[] u8Data = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, u8Data, 0, u8Data.length);
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(configInfo.levelIDC);
									videoCodecInfo.setVideoProfile(configInfo.profileIDC);
									videoCodecInfo.setVideoWidth(configInfo.width);
									videoCodecInfo.setVideoHeight(configInfo.height);
									videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
									videoCodecInfo.setFrameRate(configInfo.frameRate);
									videoCodecInfo.setCodecConfig(u8Data);
									if (needVideoConfig)
									{
										needVideoConfig = false;
									}
								}
								break;
						}
					}
					
					// Non-key frames are dropped until the first key frame; that key frame clears
					// the flag.
					if (awaitingKeyFrame)
					{
						if (!keyFrame)
							processPacket = false;
						else
							awaitingKeyFrame = false;
					}
				}
				else if (type == 8)
				{
					codecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					// AAC sequence header: the configuration follows the 2-byte FLV audio header
					// (flags, AAC packet type).
					if (codecConfig == true && audioCodec == 10)
					{
						this.audioConfigFrame = null;
						// At least 4 bytes are required to decode; otherwise audioConfigFrame
						// stays null and sample tracking stops.
						if (packet.getSize() >= 4)
							this.audioConfigFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						
						if (this.audioConfigFrame != null)
						{
							byte[] u8Data = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, u8Data, 0, u8Data.length);
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(this.audioConfigFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(this.audioConfigFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(this.audioConfigFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(this.audioConfigFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(u8Data);
							if (this.needAudioConfig)
							{
								this.needAudioConfig = false;
							}
						}
					}
					
					// MP3 codec info is derived once from the first frame header, read from the 4
					// bytes after the FLV audio flag byte, and kept for the stream.
					if (audioCodec == 2 && audioCodecInfo == null)
				    {
				    	if (packet.getSize() >= 5)
				    	{
				    		
							byte tmpHeader[] = new byte[4]; 
							MP3HeaderData mp3header = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, tmpHeader, 0, tmpHeader.length);
							// A zero position means no frame sync was found, so no codec info is
							// built and the next MP3 packet tries again.
							int iPos = MP3BufferedDecoder.syncHeader((byte)0, tmpHeader, mp3header);
							if (iPos != 0)
							{
								MP3BufferedDecoder.decodeHeader(iPos, 0, mp3header);
								int channelCount = 2;
								
								// mode 3 is single channel, all other modes carry two channels
					   			switch(mp3header.h_mode)
					   			{
					   				case 0:
					   					channelCount = 2;
					   					break;
					   				case 1:
					   					channelCount = 2;
					   					break;
					   				case 2:
					   					channelCount = 2;
					   					break;
					   				case 3:
					   					channelCount = 1;
					   					break;
					   			}
								
						    	audioCodecInfo = new MediaCodecInfoAudio();
						    	audioCodecInfo.setCodecId(2);
						    	audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3header.h_layer));
						    	audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3header));
						    	audioCodecInfo.setAudioChannels(channelCount);
						    	audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3header));
								// needAudioConfig is cleared here, so the object-type warning is
								// logged at most once.
								if (this.needAudioConfig)
								{
									String codecsStr = audioCodecInfo.toCodecsStr();
									if (audioCodecInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.valueOf("", 35 * 13)+getStreamPath(stream)+FileChunk.copyValueOf(92 - 27, "")+codecsStr+FileChunk.copyValueOf(-86 + 126, ""));											
									this.needAudioConfig = false;
								}
							}
				    	}
				    }
				}
				else if (type == 18)
				{
					;
				}
				else
					processPacket = false;
				
				if (processPacket)
				{
					if (type == 9)
					{
						// Video whose timecode is below the last accepted one is dropped and
						// counted; equal timecodes are accepted.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoBackwardWarned)
							{
					        	WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.valueOf("", -31 - 24)+getStreamPath(stream)+FileChunk.copyValueOf(91 + 30, "")+timecode+""+lastVideoTimecode);
					        	videoBackwardWarned = false;
							}
							this.skippedVideoCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							this.skippedVideoCount = 0;
							if (processPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, videoCodec, codecConfig, timecode);
								holder.setKey(keyFrame);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(this.metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioBackwardWarned)
							{
					        	WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.copyValueOf(751 / 132, "")+getStreamPath(stream)+FileChunk.copyValueOf(21 * 59, "")+timecode+""+lastAudioTimecode);
					        	audioBackwardWarned = false;
							}
							this.skippedAudioCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							this.skippedAudioCount = 0;
							
							// Position tracking applies only to AAC frames (not the config) after
							// a configuration was decoded.
							long timecode90 = (timecode * 90);
							
							// track the AAC sample position and resync it when the timecode drifts
							if (!codecConfig && audioCodec == 10 && this.audioConfigFrame != null)
							{
								// Example at 44100 Hz, 1024 samples per frame: position 44100
								// gives next 45124 samples, about 1023 ms; a packet at 1023 ms
								// (diff 0) advances the position by 1024, one at 1030 ms (diff 7)
								// resyncs it to round(1030*44100/1000) = 45423.
								if (this.audioSampleRate != -1 && this.audioSampleRate == this.audioConfigFrame.getSampleRate())
								{
									long timecodeNext = this.audioSamplePosition + this.audioConfigFrame.getSampleCount();
									long timecodeNextMS = Math.round((double)timecodeNext * 1000.0 / (double)this.audioSampleRate);
									
									int timecodeDiff = (int)Math.abs(timecodeNextMS - timecode);

									if (this.debugAACTimecodes)
										System.out.println(FileChunk.copyValueOf(33 - 60, "")+timecodeDiff+FileChunk.copyValueOf(41 - -23, "")+timecodeNextMS+""+timecode+""+this.audioSampleRate);
									
									if (timecodeDiff <= 1)
									{
										timecodeNext = Math.round(((double)timecodeNext * (double)90000L) / (double)this.audioSampleRate);
										this.audioSamplePosition += this.audioConfigFrame.getSampleCount();
									}
									else
									{
										// The timecode is converted to a sample count from scratch
										// when the expected time is off by more than 1 ms.
										this.audioSamplePosition = Math.round((timecode * (long)this.audioSampleRate) / 1000.0);
										if (this.debugAACTimecodes)
											System.out.println(FileChunk.copyValueOf(3 - -12, "")+this.audioSamplePosition);
									}
								}
								else
								{
									// The first AAC frame, or one after a sample rate change,
									// starts counting from its own timecode.
									this.audioSampleRate = this.audioConfigFrame.getSampleRate();
									this.audioSamplePosition = Math.round((timecode * (long)this.audioSampleRate) / 1000.0);
								}
							}
							
							if (processPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, audioCodec, codecConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(this.metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (type == 18)
					{
						// Backward data packets are dropped silently and do not count toward a
						// reset.
						if (this.lastDataTimecode >= 0 && timecode < this.lastDataTimecode)
						{
							;
						}
						else
						{
							this.lastDataTimecode = timecode;
							if (processPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
								holder.setMetaDataPacket(this.metaDataPacket);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 51 * 63)+ex.toString());
			ex.printStackTrace();
		}
		
		// More than 10 consecutive backward audio or video packets resets the stream, which also
		// forces a chunk break and a new wait for a key frame.
		if (this.skippedAudioCount > 10 || this.skippedVideoCount > 10)
		{
        	WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.valueOf("", 61 - -5)+getStreamPath(stream)+Base64.valueOf("", 27 * 49)+this.skippedAudioCount+""+this.skippedVideoCount+Base64.valueOf("", 31 * 19));
        	this.skippedAudioCount = 0;
        	this.skippedVideoCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * A holder marked addHolder is queued before the flush, so during a flush it is replayed with
	 * the others in arrival order.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			
			HandlerHolderResult holderResult = handleHolderInternal(holder, false, pendingHolders.size());
			if (holderResult.addHolder)
				pendingHolders.add(holder);
			
			if (holderResult.flushQueue)
			{
				List<SanJosePacketHolder> pendingHolders2 = new ArrayList<SanJosePacketHolder>();
				
				// During replay flushing is true and the queue size is passed as 0, so the queue
				// limit cannot force a break; holders held again form the new queue.
				for(SanJosePacketHolder pendingHolder : pendingHolders)
				{
					holderResult = handleHolderInternal(pendingHolder, true, 0);
					if (holderResult.addHolder)
						pendingHolders2.add(pendingHolder);
				}
				
				pendingHolders.clear();
				pendingHolders = pendingHolders2;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 61 * 63)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns addHolder when the holder must be held instead of written now, and flushQueue when
	 * the queue must be replayed.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean flushing, int pendingHolderSize)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		// The holder's duration extends its timecode to an end point, used for audio break checks.
		long endTimecode = timecode + holder.getDuration();
		
		int type = holder.getType();
		int codec = holder.getCodec();
		long timecodeAdjusted = holder.getTimecode();
		long timecodeOffset = 0;
		// The composition offset of a video packet turns its decode time into presentation time
		// for break comparisons.
		if (type == 9 && holder.getPacket()!=null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		if (chunkBreakOnPTS)
			timecodeAdjusted += timecodeOffset;
		
		// wait for audio and video codec
		if (!initialWaitDone)
		{
			boolean waitingOnCodec = false;
			if (firstHolderTimecode == -1)
				firstHolderTimecode = timecode;
			if (this.videoCodecId == -1 || this.audioCodecId == -1)
			{
				waitingOnCodec = true;
				if (pendingHolderSize > maxSaveHolderSize)
					waitingOnCodec = false;
				else if ((timecode - firstHolderTimecode) > waitForCodecTime)
					waitingOnCodec = false;
				else
					holderResult.addHolder = true;
			}
			else
			{
				waitingOnCodec = false;
				holderResult.addHolder = true;
			}
			
			if (waitingOnCodec)
			{
				return holderResult;
			}
			else
			{
				// Wait over: this holder is queued too and the whole queue is replayed at once.
				initialWaitDone = true;
				holderResult.addHolder = true;
				holderResult.flushQueue = true;
				return holderResult;
			}
		}
		
		// Closes the previous chunk at this holder's timecode and clears every per-chunk field
		// before this holder opens the next one.
		if (chunkEndPending)
		{
			long chunkEndTimecode = timecode;
			endChunk(chunkEndTimecode);
			
			lastAudioEndTimecode = -1;
			chunkBreakTimecode = -1;
			chunkStartTime = -1;
			chunkFirstVideoTime = -1;
			chunkTargetEnd = -1;

			chunkBreakPending = false;
			
			chunkAudioCodecInfo = null;
			chunkAudioCodecSent = false;
			
			chunkVideoCodecInfo = null;
			chunkVideoCodecSent = false;
			
			metaDataSent = false;
			chunkKeyFrameCount = 0;
			
			chunkEndPending = false;
		}
		
		// The first holder after a close, or the very first holder, fixes the chunk's start time.
		if (chunkStartTime == -1)
			chunkStartTime = timecode;
		
		boolean chunkEnded = false;
		
		// Only one codec id known: video-only breaks at key frames, otherwise breaks go by elapsed
		// duration.
		if (this.videoCodecId == -1 || this.audioCodecId == -1 )
		{
			if (this.videoCodecId != -1)
			{
				if (holder.isKey())
				{
					boolean codecChanged = false;
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							codecChanged = true;
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = codecInfo;
					}
					if (streamReset)
					{
						codecChanged = true;
						streamReset = false;
					}
					
					chunkKeyFrameCount++;
					if (chunkFirstVideoTime < 0)
					{
						chunkFirstVideoTime = timecodeAdjusted;
						// Example: first key frame at 23456 with a 10000 target gives 30000 as the
						// chunk end; chunkDurationTarget must be nonzero since it divides here.
						chunkTargetEnd = ((timecodeAdjusted / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					// Breaks on a codec change or stream reset, past maxChunkKeyCount key frames,
					// a timecode below the chunk start, or reaching the target; the key frame is
					// held to open the next chunk.
					if (codecChanged || (chunkKeyFrameCount > maxChunkKeyCount || timecode < chunkStartTime || timecodeAdjusted >= chunkTargetEnd))
					{
						this.chunkBreakTimecode = timecode;
						this.chunkBreakPending = true;
						chunkEnded = true;
						holderResult.addHolder = true;
					}
				}
			}
			else
			{
				boolean codecChanged = false;
				if (streamReset)
				{
					codecChanged = true;
					streamReset = false;
				}

				// Example: chunk start 0, target 10000, an audio holder ending at 10023 ends the
				// chunk; this holder is still written to the ending chunk.
				if (codecChanged || (pendingHolderSize > maxSaveHolderSize || endTimecode < chunkStartTime || (endTimecode - chunkStartTime) >= chunkDurationTarget))
					chunkEnded = true;
			}
		}
		else
		{
			// Both codecs: a video key frame only marks the break; audio keeps filling the old
			// chunk until it reaches the break timecode.
			boolean mediaBreak = false;
			if (type == 9)
			{
				// While a break is pending, all video is held for the next chunk; another key
				// frame ends the chunk at once.
				if (this.chunkBreakPending)
				{
					mediaBreak = holder.isKey();
					holderResult.addHolder = true;
				}
				else if (holder.isKey())
				{
					boolean codecChanged = false;
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							codecChanged = true;
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = codecInfo;
					}
					if (streamReset)
					{
						codecChanged = true;
						streamReset = false;
					}
					
					chunkKeyFrameCount++;
					if (chunkFirstVideoTime < 0)
					{
						chunkFirstVideoTime = timecodeAdjusted;
						chunkTargetEnd = ((timecodeAdjusted / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					if (codecChanged || (chunkKeyFrameCount > maxChunkKeyCount || timecode < chunkStartTime || timecodeAdjusted >= chunkTargetEnd))
					{
						this.chunkBreakTimecode = timecode;
						this.chunkBreakPending = true;
						holderResult.addHolder = true;
					}
				}
			}
			else if (holder.getType() == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				// Records how far audio has reached, compared below with the break timecode.
				this.lastAudioEndTimecode = endTimecode;
			}
			
			// Example: key frame held at 20000; audio ending at 19980 is written to the old chunk,
			// audio ending at 20003 ends it and is held; the replay then closes the chunk at 20000
			// and the key frame opens the next one.
			if (this.chunkBreakPending && (pendingHolderSize > maxSaveHolderSize || (mediaBreak || (this.lastAudioEndTimecode >= this.chunkBreakTimecode))))
			{
				chunkEnded = true;
				if (holder.getType() == 8)
					holderResult.addHolder = true;
			}
		}
		
		// Holders not held are written now; the chunk is started lazily on the first written
		// holder.
		if (!holderResult.addHolder)
		{
			if (chunkStarted == false)
			{
				startChunk(chunkStartTime);
				chunkStarted = true;
			}
			// Metadata is sent once per chunk, taken from whatever the holder carries.
			if (metaDataSent == false)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaHolder);
					metaDataSent = true;
				}
			}
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			if (chunkAudioCodecInfo != null && !chunkAudioCodecSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecSent = true;
			}
			if (chunkVideoCodecInfo != null && !chunkVideoCodecSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoCodecSent = true;
			}
			
		
			// The writer can refuse whole media types; refused holders are not added and do not
			// count in the per-chunk packet counts.
			boolean addBlock = true;
			switch(holder.getType())
			{
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addBlock = false;
					break;
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addBlock = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addBlock = false;
					break;					
			}
			if (addBlock)
				addHolderToChunk(holder);
		}
		
		// Only a started chunk is marked to end; a flush is requested either way.
		if (chunkEnded)
		{			
			if (!chunkStarted)
				System.out.println(Base64.valueOf("", 108 - 88));
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			holderResult.flushQueue = true;
		}
		
		return holderResult;
	}

	/**
	 * Per-chunk packet counts are reset at both start and end so the codec header injection in
	 * addHolderToChunk runs at each chunk's first packet.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkNumber, videoCodecId, audioCodecId, timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}
	
	/**
	 * Before a chunk's first H.264 video or AAC audio packet, a sequence header is built from the
	 * stored codec config and written first so each chunk can be decoded on its own.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int type = holder.getType();
		
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			if (type == 9 && chunkVideoCount == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] packetData = new byte[codecConfig.length+5];
						// FLV video flags: frame type 1 (key frame) in the high nibble, codec 7 in
						// the low; byte 1 is 0 for an AVC sequence header, and the composition
						// time bytes stay zero.
						packetData[0] = (byte) (1 << 4 | 7);
						packetData[1] = (byte)0;
						System.arraycopy(codecConfig, 0, packetData, 5, codecConfig.length);
						
						AMFPacket packet = new AMFPacket(9, 0, packetData.length);
						packet.setAbsTimecode(timecode);
						packet.addData(packetData, 0, packetData.length);
						SanJosePacketHolder codecHolder = new SanJosePacketHolder(packet, 9, 7, false, timecode);
						chunkWriter.addToChunk(codecHolder);
					}
				}					
			}
			
			if (type == 8 && chunkAudioCount == 0 && holder.getCodec() == 10)
			{	
				MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] packetData = new byte[codecConfig.length+2];
						// FLV audio flags: format 10 (AAC), rate index 3, 16-bit, stereo; byte 1
						// is 0 for an AAC sequence header.
						packetData[0] = (byte) (10 << 4 | 3 << 2 | 1 << 1 | 1 << 0);
						packetData[1] = (byte)0;
						System.arraycopy(codecConfig, 0, packetData, 2, codecConfig.length);
						
						AMFPacket packet = new AMFPacket(8, 0, packetData.length);
						packet.setAbsTimecode(timecode);
						packet.addData(packetData, 0, packetData.length);
						SanJosePacketHolder codecHolder = new SanJosePacketHolder(packet, 8, 10, false, timecode);
						chunkWriter.addToChunk(codecHolder);
					}
				}
			}			
			
			chunkWriter.addToChunk(holder);
		}
		
		// Counts advance even with no writer, so headers are injected only once per chunk.
		if (type == 9)
			chunkVideoCount++;
		else if (type == 8)
			chunkAudioCount++;
		else
			chunkDataCount++;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Value in milliseconds, used as the grid for chunk target ends and as the duration limit when
	 * there is no video.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}
	
	/**
	 * Result of handleHolderInternal: addHolder holds the holder in the queue instead of writing
	 * it; flushQueue replays the queue.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushQueue = false;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Read on every handlePacket call, so a change applies to the next packet.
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
	 * Read for each holder, so a change affects break checks from the next holder onward.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	
}
