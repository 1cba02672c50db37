/*
 * Turns a live stream's FLV-style audio and video packets into fragmented MP4 media for the owning
 * LiveStreamPacketizerSmoothStreaming. Each packet enters through handlePacket, which can reorder
 * it through a LiveReceiverPacketSorter. handlePacketSorted then reads codec setup from
 * sequence-header packets into the audio and video media info and adds each accepted frame to a
 * pending fragment for its track. Audio fragments close when they pass a target duration, and
 * video fragments close at key frames. Closed fragments wait in a queue until enough later
 * fragments exist to fill read-ahead fields, and then a moof/mdat header is built for each and
 * handed back to the packetizer keyed by start time. init must run before startStream, and both
 * timecode tracking and the queues are per-instance state shared by every packet call.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Parts split out of the AVC configuration record. Video frames are not written until this is
	 * non-null, which happens either from a video sequence header or from the stream's stored
	 * codec config packet.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * The fragment each track is currently filling. It is null after a fragment closes until the
	 * next accepted packet of that track opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	
	/**
	 * Closed fragments not yet given a header. The build methods remove from the front only while
	 * more than readAheadSize remain, so the newest readAheadSize fragments always stay queued.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * While true, video frames other than key frames are dropped. Only startStream sets it back to
	 * true, and resetStream leaves it alone.
	 */
	protected boolean waitingForKeyFrame = true;
	
	/**
	 * Timecode, in 100-ns units, of the last accepted packet per track, with -1 meaning none yet.
	 * A packet earlier than this is dropped rather than written.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	
	/**
	 * Limits the backwards-timecode warning to once per track until resetStream or startStream
	 * re-arms it.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Consecutive dropped backwards packets per track. Above 10 in either track,
	 * handlePacketSorted calls resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	protected boolean videoExists = false;
	protected boolean videoHitKeyFrame = false;
	/**
	 * Key-frame breaks suppressed in a row for being shorter than the minimum video fragment
	 * duration. The fourth such break is allowed through.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Durations of the first three closed video fragments, used once to log whether they stay
	 * under 4.1 seconds.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Holds packets for packetSortTime before releasing them to handlePacketSorted. Both resets
	 * replace it, which discards anything still held.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Must be called before startStream, because clearStreamState calls clearFragmentAudio and
	 * clearFragmentVideo on the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	public void startStream(IMediaStream stream)
	{
		// Full reset: key-frame wait, timecode tracking, duration log, sorter, pending fragments,
		// queued fragments and the packetizer's current fragments.
		clearStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.copyValueOf(4 + 118, "") + smoothStreamingPacketizer.getContextStr() + "");
	}
	
	/**
	 * Lighter reset used after too many backwards timecodes. It re-arms timecode tracking and
	 * warnings and drops sorter contents, but keeps pending and queued fragments, the key-frame
	 * wait and the duration log state.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.lastAdjAudioTimecode = -1;
		this.lastAdjVideoTimecode = -1;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void clearStreamState()
	{
		this.waitingForKeyFrame = true;
		
		this.lastAdjAudioTimecode = -1;
		this.lastAdjVideoTimecode = -1;
		
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		
		this.videoExists = false;
		this.videoHitKeyFrame = false;
		
		this.fragmentDurations = new long[3];
		this.fragmentDurationIndex = 0;
		
		packetSorter = new LiveReceiverPacketSorter();
		
		this.pendingAudioFragment = null;
		this.pendingVideoFragment = null;

		this.pendingAudioFragments.clear();
		this.pendingVideoFragments.clear();
		
		this.smoothStreamingPacketizer.clearFragmentAudio();
		this.smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Rebuilds a duration, used when end minus start came out negative. It sums the gaps between
	 * successive frame timecodes, replacing any negative gap with the last non-negative one, then
	 * adds the gap to currentTimecode. For frames at 0, 400000 and 300000 with current 700000, the
	 * gaps are 400000, then 400000 in place of -100000, then 400000, giving 1200000. A fragment
	 * with no frames gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingVideoFragment, long currentTimecode)
	{
		long timecodePrev = -1;
		long duration = 0;
		
		long lastFrameDuration = 0;
		
		for(SmoothStreamingMediaPacket mediaPacketCurrent : pendingVideoFragment.frames)
		{
			long timecodeCurrent = mediaPacketCurrent.getTimecode();
			
			if (timecodePrev >= 0)
			{
				long frameDuration = timecodeCurrent - timecodePrev;
				if(frameDuration < 0) // correct for timecode issue
					frameDuration = lastFrameDuration;
				else
					lastFrameDuration = frameDuration;
				
				duration += frameDuration;
			}
			
			timecodePrev = timecodeCurrent;
		}
		
		// The final gap closes the fragment at the timecode of the packet that triggered the
		// close, which itself belongs to the next fragment.
		if (timecodePrev >= 0)
		{
			long frameDuration = currentTimecode - timecodePrev;
			if(frameDuration < 0)  // correct for timecode issue
				frameDuration = lastFrameDuration;

			duration += frameDuration;
		}
		return duration;
	}
	
	public void handlePacket(long currentTime, IMediaStream stream, AMFPacket packet)
	{
		// A sort time of zero or less bypasses the sorter, so each packet is processed at once in
		// arrival order.
		if(smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(currentTime, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, currentTime);
			// Returns whichever buffered packets are due at currentTime, possibly none. All of
			// them are processed with the same currentTime.
			List<AMFPacket> sortedPackets = packetSorter.getPackets(currentTime, smoothStreamingPacketizer.packetSortTime);
			if(sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(currentTime, stream, sortedPacket);
				}
			}
		}
	}

	public void handlePacketSorted(long currentTime, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long absoluteTime = packet.getAbsTimecode();
		// milliseconds to 100-nanosecond units
		long currentTimecode = absoluteTime * 10000;
		try
		{
			int packetCodec = 0;
			byte[] packetData = null;
			// Type 8 is an FLV audio tag. Byte 0 carries the sound format and byte 1, for AAC,
			// carries the AAC packet type.
			if(packetType == 8)
			{
				if(packetSize < 2)
					return;

				packetData = packet.getData();
				int audioType = packetData[0] & 0xff;
				int audioPacketType = packetData[1] & 0xff;
				packetCodec = FLVUtils.getAudioCodec(audioType);
				// Only codec 10 (AAC) and codec 2 (MP3) are handled, and packets of any other
				// audio codec are silently dropped.
				if(packetCodec != 10 && packetCodec != 2)
					return;
			
				// An AAC packet that is not raw data never reaches a fragment; only a sequence
				// header (type 0) updates the audio media info.
				if(packetCodec == 10 && audioPacketType != 1)
				{
					// if this packet contains an AAC AudioSpecificConfig struct, unpack the params 
					// into mediaInfoAudio and prepare the codec initialization bytes 
					if (audioPacketType == 0)
					{
						AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(packetData, 2);
						if (aacCodecConfig != null)
						{
							mediaInfoAudio.setAudioSamplingRate(aacCodecConfig.getSampleRate());
							mediaInfoAudio.setAudioChannels(aacCodecConfig.getChannels());
							mediaInfoAudio.setAudioBitsPerSample(16);
							// The packet size is derived as channels times 2 bytes, matching the
							// 16 bits per sample set above, so stereo gives 4.
							mediaInfoAudio.setAudioPacketSize(aacCodecConfig.getChannels()*2);
						}
						mediaInfoAudio.setAudioFourCC(Base64.valueOf("", 50 + 102));//$NON-NLS-1$
						mediaInfoAudio.setAudioTag(Base64.valueOf("", 40 - -43));//$NON-NLS-1$
			
						// The codec config starts after the two FLV header bytes, so its length is
						// packetSize minus 2.
						byte[] codecConfig = AACUtils.codecConfigToWaveFormatEX(packetData, 2, packetSize-2);
						mediaInfoAudio.setAudioWaveFormatEx(codecConfig);
					}
				}
				else
				{
					// MP3 info is derived from the first MP3 frame and again only while no wave
					// format exists, so later frames skip this block.
					if(packetCodec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
					{
						// This needs the one-byte FLV audio header plus a four-byte MP3 frame
						// header, which is copied from offset 1.
						if(packetSize < 5)
							return;

						// MP3
						byte mp3HeaderBytes[]=new byte[4];
						System.arraycopy(packetData, 1, mp3HeaderBytes, 0, mp3HeaderBytes.length);
						byte[] codecConfig = MP3Utils.mp3FrameToWaveFormatEX(mp3HeaderBytes);
						if(codecConfig != null)
							mediaInfoAudio.setAudioWaveFormatEx(codecConfig);

						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
						// A zero result means no frame header was found. Sampling rate, channels
						// and packet size are then left unchanged, but FourCC and tag are still
						// set below.
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
		
							int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
							int channels = 2;
							// MPEG mode 3 is single channel and gives mono, and every other mode
							// is treated as stereo.
							switch (mp3HeaderData.h_mode)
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
							case 3:
								channels = 1;
								break;
							default:
								break;
							}
							mediaInfoAudio.setAudioSamplingRate(sampleRate);
							mediaInfoAudio.setAudioChannels(channels);
							mediaInfoAudio.setAudioBitsPerSample(16);
							int packetAlignment = channels * 2;
							mediaInfoAudio.setAudioPacketSize(packetAlignment);
						}
			
						mediaInfoAudio.setAudioFourCC(Base64.valueOf("", 37 + 47));//$NON-NLS-1$
						mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3?FileChunk.copyValueOf(402 / 76, ""):FileChunk.copyValueOf(7 * 17, ""));//$NON-NLS-1$ //$NON-NLS-2$
						// Layers below 3 set a different audio tag and log a warning naming the
						// object type.
						if(mp3HeaderData.h_layer < 3)
						{
							String summary = FileChunk.copyValueOf(-19 - 16, "") + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);//$NON-NLS-1$
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.copyValueOf(10 + 87, "") + stream.getContextStr() + Base64.valueOf("", -56 - 2) + summary + Base64.valueOf("", -10 - 55));//$NON-NLS-1$ //$NON-NLS-2$
						}
					}
			
					// Audio frames are written only once a wave format exists, so audio arriving
					// before the codec is known is dropped.
					if(mediaInfoAudio.getAudioWaveFormatEx() != null)
					{
						// setup the current pending fragment
						if(pendingAudioFragment != null)
						{
							boolean addFragment = false;
							// The fragment closes once it has a start and either the timecode
							// jumped before the start or the elapsed time exceeds the target. For
							// example, a 2000 ms target is 20000000 units, so a packet 2.1 s after
							// the start closes the fragment and then becomes the first frame of
							// the next one.
							if((pendingAudioFragment.startTime >= 0 && (currentTimecode < pendingAudioFragment.startTime || (currentTimecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000))))
							{
								addFragment = true;
							}
							
							if(addFragment)
							{
								// reset the video key frame flag
								if(videoHitKeyFrame)
									videoHitKeyFrame = false;

								pendingAudioFragment.duration = currentTimecode - pendingAudioFragment.startTime;
								// A negative span means the timecode moved backwards, so the
								// duration is rebuilt from frame gaps instead.
								if(pendingAudioFragment.duration < 0)
									pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, currentTimecode);

								pendingAudioFragments.add(pendingAudioFragment);
								
								// The packetizer's fragment is ended before headers are built. A
								// header returned below may belong to an older queued fragment
								// rather than this one.
								smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, currentTimecode);
								Map<Long, SmoothStreamingFragmentHeader> audioHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
								// Each returned header is keyed by the start time of the fragment
								// it describes, which is how the packetizer matches it to the
								// fragment opened with that start time.
								for(Long key : audioHeaders.keySet())
								{
									SmoothStreamingFragmentHeader audioHeader = audioHeaders.get(key);
									smoothStreamingPacketizer.setFragmentAudioHeader(key, audioHeader, mediaInfoAudio);
								}
								audioHeaders.clear();

								pendingAudioFragment = null;
							}
						}
				
						if(pendingAudioFragment == null)
						{
							pendingAudioFragment = new SmoothStreamingPendingFragment();
							// A new pending fragment gets the current packet's timecode as its
							// start, and that start becomes the fragment's key with the
							// packetizer.
							if(pendingAudioFragment.startTime == -1)
								pendingAudioFragment.startTime = currentTimecode;
							
							smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
							
							// With an audio encryptor configured, each fragment collects the
							// per-sample encryption results that its header later needs.
							if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
						}
						
						// Backwards packets are counted and dropped without touching the fragment.
						// The check comes after fragment setup, so a fragment opened here can stay
						// empty.
						if(lastAdjAudioTimecode >= 0 && currentTimecode < lastAdjAudioTimecode)
						{
							if(lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", -32 - 18) + smoothStreamingPacketizer.getContextStr() + FileChunk.copyValueOf(37 * 31, "") + currentTimecode + "" + lastAdjAudioTimecode);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							lastAdjAudioTimecode = currentTimecode;
							lastAdjAudioTimecodeBackwardsCount = 0;
							// Audio payload follows the FLV header: 1 byte for MP3 and 2 bytes for
							// AAC, since AAC adds the packet type byte.
							int packetDataStart = 1;
							if(packetCodec == 10)
								packetDataStart = 2;
			
							SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
							mediaPacket.setType(8);
							mediaPacket.setTimecode(currentTimecode);
						
							if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
							{
								// When encrypting, the encrypted fragments replace the raw payload
								// and the result is also recorded in the fragment's sample data.
								PlayReadyEncryptionResult pre = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetData, packetDataStart, packetSize-packetDataStart);
								if(pre != null)
								{
									mediaPacket.setFragmentList(pre.getFragments());
									pendingAudioFragment.playReadySampleData.add(pre);
								}
							}
							else
							{
								mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(packetData, packetDataStart, packetSize-packetDataStart));
							}
							
							// The packet goes both to the packetizer, which carries the media
							// data, and to the pending fragment, whose frames and size later feed
							// the header and the bitrate.
							smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
							
							pendingAudioFragment.frames.add(mediaPacket);
							pendingAudioFragment.size += mediaPacket.getSize();
						}
					}
				}
			}
			else if(packetType == 9)
			{
				// Type 9 is an FLV video tag. The payload starts at byte 5, after the frame/codec
				// byte, the AVC packet type byte and three composition-time bytes.
				if(packetSize < 5)
					return;

				packetData = packet.getData();
				int videoType = packetData[0] & 0xff;
				int videoPacketType = packetData[1] & 0xff;
				packetCodec = FLVUtils.getVideoCodec(videoType);
				// Only codec 7 (H.264) is handled, and any other video codec is dropped.
				if(packetCodec != 7)
					return;
					
				if(packetCodec == 7 && videoPacketType != 1)
				{
					// A sequence header (packet type 0) refreshes the config parts and the video
					// media info; other non-raw packet types are ignored.
					if (videoPacketType == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, 5, packetSize-5);
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, 5);
						if(h264CodecConfigPart != null)
						{
							byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
							mediaInfoVideo.setVideoCodecPrivateData(privateData);
						}
						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
						mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
						mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						mediaInfoVideo.setVideoFourCC(Base64.valueOf("", -14 - 58));//$NON-NLS-1$
					}
				}
				else
				{
					int videoFrameType = FLVUtils.getFrameType(videoType);
					
					videoExists = true;
					int cttsOffset = 0; 
					if(packetCodec == 7 && packetSize >= 5)
					{
						// The three composition-time bytes are in milliseconds and are scaled to
						// 100-ns units, so 40 ms becomes 400000.
						cttsOffset = BufferUtils.byteArrayToInt(packetData, 2, 3)*10000;
					}
					
					// The first accepted video frame must be a key frame, after which every frame
					// passes this gate.
					if(!waitingForKeyFrame || videoFrameType == 1)
					{
						if(videoFrameType == 1)
							videoHitKeyFrame = true;
						else
							videoHitKeyFrame = false;
						
						waitingForKeyFrame = false;
						
						if(h264CodecConfigPart == null)
						{
							// Without a sequence header seen yet, this falls back to the stream's
							// stored config packet for this absolute time. If neither exists, the
							// frame is dropped.
							AMFPacket videoCodecConfig = stream.getVideoCodecConfigPacket(absoluteTime);
							if(videoCodecConfig != null)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfig.getData(), 5, videoCodecConfig.getSize()-5);
							}
						}
						
						// write all frames to fragments
						if(h264CodecConfigPart != null)
						{
							// setup the current pending fragment
							if(pendingVideoFragment != null)
							{
								boolean addFragment = false;
								// Fragments break only at key frames, so each video fragment
								// starts on a key frame, and never when the pending fragment is
								// still empty.
								if((videoFrameType == 1) && (pendingVideoFragment.frames.size() > 0))
								{
									addFragment = true;
								}

								if(addFragment && (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0))
								{
									// test the duration of video, skip the test if the duration is not positive - possible rollover
									long timecode = currentTimecode - pendingVideoFragment.startTime;
									if (timecode > 0 && timecode < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
									{
										// With a 5000 ms minimum and key frames every second,
										// breaks at 1, 2 and 3 s are suppressed and the fourth at
										// 4 s is forced, giving a 4 s fragment. A non-positive
										// span skips the test entirely.
										videoMinDurationSkipBreakCount ++;
										if (videoMinDurationSkipBreakCount < 4)
											addFragment = false;
									}
								}

								if(addFragment)
								{
									
									pendingVideoFragment.duration = currentTimecode - pendingVideoFragment.startTime;
									if(pendingVideoFragment.duration < 0)
										pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, currentTimecode);

									pendingVideoFragments.add(pendingVideoFragment);

									smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, currentTimecode);

									// The counter resets on every real break, so the three-skip
									// allowance applies to each fragment separately.
									videoMinDurationSkipBreakCount = 0;
									
									// log the durations of the first fragments once the duration array has been filled
									fragmentDurations[fragmentDurationIndex  % fragmentDurations.length] = pendingVideoFragment.duration;
									fragmentDurationIndex ++;
									// This is true exactly once, when the third fragment closes,
									// because the index keeps growing past the array length and
									// the modulo keeps writes in range.
									if (fragmentDurationIndex == fragmentDurations.length)
									{
										String durationMsg = "";
										double d;
										boolean durationMatch = true;
										for(int x = 0; x < fragmentDurations.length; x++)
										{
											if (x > 0)
												durationMsg += "";
											// Integer division to tenths of a second, then scaled
											// to seconds, so 20345678 units becomes 20 and then
											// 2.0.
											d = (double) (fragmentDurations[x] / 1000000L)/10.0;
											if (d >= 4.1)
												durationMatch = false;
											durationMsg += d + "";
										}
										if (!durationMatch)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", -48 - -47) + smoothStreamingPacketizer.getContextStr() + FileChunk.copyValueOf(186 / 59, "") + durationMsg + "");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										}
										else
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.valueOf("", 434 / 104) + smoothStreamingPacketizer.getContextStr() + FileChunk.copyValueOf(15 * 57, "") + durationMsg + "");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										}
									}

									// Same header flow as audio: only fragments with readAheadSize
									// successors get headers now.
									Map<Long, SmoothStreamingFragmentHeader> videoHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
									for(Long key : videoHeaders.keySet())
									{
										SmoothStreamingFragmentHeader videoHeader = videoHeaders.get(key);
										smoothStreamingPacketizer.setFragmentVideoHeader(key, videoHeader, mediaInfoVideo);
									}
									videoHeaders.clear();

									pendingVideoFragment = null;
								}
							}
					
							if(pendingVideoFragment == null)
							{
								pendingVideoFragment = new SmoothStreamingPendingFragment();
								if(pendingVideoFragment.startTime == -1)
									pendingVideoFragment.startTime = currentTimecode;
								
								// startFragmentVideo receives currentTimecode, which equals the
								// new fragment's startTime, the key used by
								// addFragmentVideoMediaPacket below.
								smoothStreamingPacketizer.startFragmentVideo(currentTimecode);

								if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
							}
							
							// Backwards video frames are dropped and counted like audio. A
							// fragment just opened for such a frame stays empty until a later
							// frame arrives.
							if(lastAdjVideoTimecode >= 0 && currentTimecode < lastAdjVideoTimecode)
							{
								if(lastAdjVideoTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.copyValueOf(40 - -64, "") + smoothStreamingPacketizer.getContextStr() + Base64.valueOf("", 15 * 23) + currentTimecode + "" + lastAdjVideoTimecode);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$
									lastAdjVideoTimecodeWarning = false;
								}
								lastAdjVideoTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjVideoTimecode = currentTimecode;
								lastAdjVideoTimecodeBackwardsCount = 0;
			
								RTPPacketFragmentList nalFragments = null;
								// Smooth Streaming 2 and later carry the whole packet, version 1 gets delimited NAL units
								if(smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
								{
									if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
										// Encryption starts at the payload offset 5 and passes the
										// packetizer's configured H.264 clear size.
										PlayReadyEncryptionResult pre = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, packetData, 5, packetSize-5, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
										if(pre != null)
										{
											nalFragments = pre.getFragments();
											pendingVideoFragment.playReadySampleData.add(pre);
										}
									}
									else
									{
										nalFragments = new RTPPacketFragmentList();
										nalFragments.addPacketFragment(new RTPPacketFragment(packetData, 5, packetSize-5));
									}
								}
								else
								{
									// Version 1 hands the payload to H264Utils along with the
									// frame type and config parts, and receives delimited NAL
									// units.
									nalFragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetData, 5, packetSize-5, videoFrameType, h264CodecConfigPart);
								}
								
								// When no fragments come back, the frame is not stored, although
								// lastAdjVideoTimecode has already advanced to its timecode.
								if(nalFragments != null)
								{
									SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
									mediaPacket.setType(9);
									mediaPacket.getFragmentList().addPacketFragments(nalFragments);
									mediaPacket.setTimecode(currentTimecode);
									mediaPacket.setCTTS(cttsOffset);
									mediaPacket.setFrameType(videoFrameType);

									smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);

									pendingVideoFragment.frames.add(mediaPacket);
									// Video size grows by the fragment list's size() rather than
									// the packet size used for audio, and this total is what
									// calculateBitrate uses.
									pendingVideoFragment.size += nalFragments.size();
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception abandons only the current packet, and fragment state built before the
			// failure is kept.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.valueOf("", 21 + 1) + e.toString());//$NON-NLS-1$
			e.printStackTrace();
		}
		// This runs after every packet, including failed ones, so a run of more than 10 dropped
		// backwards packets in either track triggers resetStream.
		if(lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 19 - -62) + smoothStreamingPacketizer.getContextStr() + FileChunk.copyValueOf(370 / 65, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + FileChunk.copyValueOf(64 + 96, ""));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	
	/**
	 * Bits per second over all listed fragments: total bytes times 8, divided by total duration in
	 * 100-ns units, times 10000000 units per second. For example, 250000 bytes over 20000000 units
	 * (2 s) gives 1000000. A total duration of zero or less returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> fragments)
	{
		long duration = 0;
		long size = 0;
		int bitrate = 0;
		for(SmoothStreamingPendingFragment fragment : fragments)
		{
			duration += fragment.duration;
			size += fragment.size;
		}
		if(duration > 0)
		{
			bitrate = (int)(size * 8 * (10000*1000) / duration);
		}
		return bitrate;
	}
	
	/**
	 * Builds moof/mdat headers for queued video fragments, oldest first, while more than
	 * readAheadSize are queued. Each header uses the next fragment's start as its end timecode and
	 * the next readAheadSize fragments as read-ahead entries. With readAheadSize 2, the third
	 * queued fragment lets the first be built.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		int readAheadSize = smoothStreamingPacketizer.readAheadSize;
		while(pendingFragments.size() > readAheadSize)
		{
			// The video bitrate is derived only while it is unset, from every fragment still
			// queued, and is then kept for later headers.
			if(mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if(bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.valueOf("", 8 - -20) + smoothStreamingPacketizer.getContextStr() + Base64.valueOf("", 607 / 163) + bitrate);//$NON-NLS-1$
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				// Reading after removal, index 0 is now the fragment that follows the one being
				// built.
				long lastTimecode = pendingFragments.get(0).startTime;
				SmoothStreamingFragmentWriterContext fragmentWriterContext = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia fragmentWriterMedia = new SmoothStreamingFragmentWriterMedia();
				fragmentWriterMedia.packets = fragment.frames;
				fragmentWriterMedia.lastTimecode = lastTimecode;
				fragmentWriterMedia.timescale = 1;
				fragmentWriterMedia.playReadySampleData = fragment.playReadySampleData;
				if(fragmentWriterMedia.playReadySampleData != null)
					fragmentWriterMedia.playReadySampleData.flush();
				
				fragmentWriterMedia.startTimecode = fragment.startTime;
				fragmentWriterMedia.duration = fragment.duration;

				fragmentWriterMedia.readAheadDurations = new long[readAheadSize];
				fragmentWriterMedia.readAheadStartTimes = new long[readAheadSize];
				// Read-ahead entries come from the fragments still queued after removal, which the
				// loop condition guarantees number at least readAheadSize.
				for (int x = 0; x < readAheadSize; x++)
				{
					fragmentWriterMedia.readAheadStartTimes[x] = pendingFragments.get(x).startTime;
					fragmentWriterMedia.readAheadDurations[x] = pendingFragments.get(x).duration;
				}
				
				// The buffer is sized from getFragmentSize, so the writer calls below must emit
				// exactly the atoms that size accounts for. Adding or removing a writer call would
				// overrun or underfill the array.
				int moofHeaderSize = SmoothStreamingFragmentWriter.getFragmentSize(fragmentWriterMedia, false);
				int mdatSize = SmoothStreamingFragmentWriter.getMediaSize(fragmentWriterMedia);
				
				byte[] headerBytes = new byte[moofHeaderSize];
				
				int currentOffset = 0;
				// Each writer returns the next offset, and the order nests the boxes: moof holds
				// mfhd and traf, traf holds tfhd, trun, sdtp, the optional PlayReady track uuid
				// and the uuid box, and mdat's header follows moof.
				currentOffset = SmoothStreamingFragmentWriter.writeStartMOOF(headerBytes, currentOffset, fragmentWriterContext);
				currentOffset = SmoothStreamingFragmentWriter.writeAtomMFHD(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				currentOffset = SmoothStreamingFragmentWriter.writeStartTRAF(headerBytes, currentOffset, fragmentWriterContext);
				currentOffset = SmoothStreamingFragmentWriter.writeAtomTFHD(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				currentOffset = SmoothStreamingFragmentWriter.writeAtomTRUN(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				currentOffset = SmoothStreamingFragmentWriter.writeAtomSDTP(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				
				if(fragmentWriterMedia.playReadySampleData != null)
				{
					currentOffset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				}

				currentOffset = SmoothStreamingFragmentWriter.writeAtomUUID(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				currentOffset = SmoothStreamingFragmentWriter.writeStopTRAF(headerBytes, currentOffset, fragmentWriterContext);
				currentOffset = SmoothStreamingFragmentWriter.writeStopMOOF(headerBytes, currentOffset, fragmentWriterContext);
				currentOffset = SmoothStreamingFragmentWriter.writeStartMDAT(headerBytes, currentOffset, fragmentWriterContext);
				// Only the mdat header is written here, sized by mdatSize. The media bytes
				// themselves were already handed to the packetizer packet by packet.
				currentOffset = SmoothStreamingFragmentWriter.writeStopMDAT(headerBytes, currentOffset, fragmentWriterContext, mdatSize);
								
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new RTPPacketFragment(headerBytes, 0, moofHeaderSize));
				// The key is the fragment's own start time, matching the value passed to
				// startFragmentVideo when the fragment opened.
				fragmentHeaders.put(new Long(fragment.startTime), fragmentHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.valueOf("", 53 * 5) + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}	
	
	/**
	 * Audio counterpart of buildVideoFragmentHeaders with the same queue, read-ahead and writer
	 * order. It differs only in deriving the audio bitrate and logging audio messages.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		int readAheadSize = smoothStreamingPacketizer.readAheadSize;
		while(pendingFragments.size() > readAheadSize)
		{
			// The audio bitrate is derived once, from the sizes accumulated from each audio
			// packet's getSize.
			if(mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if(bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.valueOf("", 66 - 35) + smoothStreamingPacketizer.getContextStr() + FileChunk.copyValueOf(291 / 80, "") + bitrate);//$NON-NLS-1$
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				// After removal, index 0 holds the following fragment, whose start ends this one.
				long lastTimecode = pendingFragments.get(0).startTime;
				SmoothStreamingFragmentWriterContext fragmentWriterContext = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia fragmentWriterMedia = new SmoothStreamingFragmentWriterMedia();
				fragmentWriterMedia.packets = fragment.frames;
				fragmentWriterMedia.lastTimecode = lastTimecode;
				fragmentWriterMedia.timescale = 1;
				fragmentWriterMedia.playReadySampleData = fragment.playReadySampleData;
				if(fragmentWriterMedia.playReadySampleData != null)
					fragmentWriterMedia.playReadySampleData.flush();
				
				fragmentWriterMedia.startTimecode = fragment.startTime;
				fragmentWriterMedia.duration = fragment.duration;

				fragmentWriterMedia.readAheadDurations = new long[readAheadSize];
				fragmentWriterMedia.readAheadStartTimes = new long[readAheadSize];
				for (int x = 0; x < readAheadSize; x++)
				{
					fragmentWriterMedia.readAheadStartTimes[x] = pendingFragments.get(x).startTime;
					fragmentWriterMedia.readAheadDurations[x] = pendingFragments.get(x).duration;
				}
				
				// The header size and the writer chain below must stay in step, exactly as in the
				// video method.
				int moofHeaderSize = SmoothStreamingFragmentWriter.getFragmentSize(fragmentWriterMedia, false);
				int mdatSize = SmoothStreamingFragmentWriter.getMediaSize(fragmentWriterMedia);
				
				byte[] headerBytes = new byte[moofHeaderSize];
				
				int currentOffset = 0;
				currentOffset = SmoothStreamingFragmentWriter.writeStartMOOF(headerBytes, currentOffset, fragmentWriterContext);
				currentOffset = SmoothStreamingFragmentWriter.writeAtomMFHD(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				currentOffset = SmoothStreamingFragmentWriter.writeStartTRAF(headerBytes, currentOffset, fragmentWriterContext);
				currentOffset = SmoothStreamingFragmentWriter.writeAtomTFHD(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				currentOffset = SmoothStreamingFragmentWriter.writeAtomTRUN(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				currentOffset = SmoothStreamingFragmentWriter.writeAtomSDTP(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);

				if(fragmentWriterMedia.playReadySampleData != null)
				{
					currentOffset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);
				}

				currentOffset = SmoothStreamingFragmentWriter.writeAtomUUID(headerBytes, currentOffset, fragmentWriterContext, fragmentWriterMedia);				
				currentOffset = SmoothStreamingFragmentWriter.writeStopTRAF(headerBytes, currentOffset, fragmentWriterContext);
				currentOffset = SmoothStreamingFragmentWriter.writeStopMOOF(headerBytes, currentOffset, fragmentWriterContext);
				currentOffset = SmoothStreamingFragmentWriter.writeStartMDAT(headerBytes, currentOffset, fragmentWriterContext);
				currentOffset = SmoothStreamingFragmentWriter.writeStopMDAT(headerBytes, currentOffset, fragmentWriterContext, mdatSize);
								
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new RTPPacketFragment(headerBytes, 0, moofHeaderSize));
				// Headers are keyed by fragment start time, matching the key used in
				// startFragmentAudio and addFragmentAudioMediaPacket.
				fragmentHeaders.put(new Long(fragment.startTime), fragmentHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.valueOf("", 188 / 34) + e.toString());
				e.printStackTrace();
			}
		}
			
		return fragmentHeaders;
	}

	
}
