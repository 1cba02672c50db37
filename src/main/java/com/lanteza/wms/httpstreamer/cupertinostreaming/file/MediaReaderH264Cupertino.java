/*
 * Turns a media file read through the inherited cursor into an HTTP segment index, and later into
 * the packets of one segment. indexFile runs first. It loads tuning values once, puts codec
 * details and bitrates on the index, and cuts the timeline into items, either at video key frames
 * or at fixed intervals when there are no key frames. fillChunk takes one item, positions the
 * cursor, wraps each sample in an AMFPacket with a 90 kHz timestamp, and passes the list to a
 * chunker that is built on first use. Both public methods hold the inherited lock. The clock
 * anchors and log-once flags are fields, so they carry over from one fillChunk call to the next.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Relies on the inherited cursor, container, lock, track indexes, codec ids, duration and length.
 * The fields below hold tuning values plus timing state that lasts for the reader's lifetime.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
	/**
	 * In milliseconds, subtracted from targetChunkDuration when deciding whether a key frame
	 * closes a segment. With the defaults, a key frame 9500 ms or more after the segment start
	 * closes it.
	 */
	private int chunkTolerance = 500;
	/**
	 * Target segment length in milliseconds. It is also the fixed step used to cut items when the
	 * file has no video key frames.
	 */
	private int targetChunkDuration = 10000;
	/**
	 * Used only when a play start is set. A key frame within this many milliseconds of the play
	 * start becomes the first segment start.
	 */
	private int keyFrameTolerance = 500;
	/**
	 * Only passed to the chunker when it is created, so a value loaded later never reaches an
	 * existing chunker.
	 */
	private int audioGroupCount = 3;
	/**
	 * Built lazily by getChunker and then reused for every segment of this reader.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
	/**
	 * Cleared after the first load attempt, even when there is no application context, so the
	 * defaults then stay for good.
	 */
	private boolean needsPropertyLoad = true;
	/**
	 * Let each codec configuration be logged once per reader. logAudioConfig is shared by the AAC
	 * and MP3 paths, so only the first of the two logs.
	 */
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	private boolean forceBaselineProfile = false;
	private boolean debugAudioTiming = false;
	
	/**
	 * Stay at -1 until fillChunk decodes an AAC configuration. A positive rate turns on the AAC
	 * timestamp correction.
	 */
	private int audioSampleRate = -1;
	private int audioSamplesPerFrame = -1;
	
	/**
	 * Filled from the first MP3 frame header that syncs. mp3SampleRate stays negative until then,
	 * so decoding is retried on later packets.
	 */
	private boolean debugMp3Timing = false;
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	
	/**
	 * Scratch buffer and header holder, allocated once and reused for header decoding.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Each rate/anchor pair drives one timestamp correction. The anchor counts samples at the
	 * clock rate, and -1 means the clock has not started yet.
	 */
	private long audioClockRate = -1;
	private long audioClockAnchor = -1;
	private long mp3ClockRate = -1;
	private long mp3ClockAnchor = -1;
	
	/**
	 * Reads every setting from the application properties and then from the app instance's HTTP
	 * streamer properties. Each read uses the value so far as its default, so a later key that is
	 * present overrides an earlier one. Several settings are read under two keys per source, and
	 * the later key wins. Runs at most once per reader.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				// The app instance returned by the context is dereferenced without a null check.
				WMSProperties appInstanceProps = appCtx.getAppInstance().getHTTPStreamerProperties();

				chunkTolerance = props.getPropertyInt(Base64.valueOf("", 1120 / 217), chunkTolerance);
				chunkTolerance = appInstanceProps.getPropertyInt(FileChunk.copyValueOf(1191 / 187, ""), chunkTolerance);
				
				chunkTolerance = props.getPropertyInt(FileChunk.copyValueOf(-50 - -8, ""), chunkTolerance);
				chunkTolerance = appInstanceProps.getPropertyInt(Base64.valueOf("", 61 + 80), chunkTolerance);

				keyFrameTolerance = props.getPropertyInt(FileChunk.copyValueOf(59 * 37, ""), keyFrameTolerance);
				keyFrameTolerance = appInstanceProps.getPropertyInt(FileChunk.copyValueOf(59 * 57, ""), keyFrameTolerance);

				targetChunkDuration = props.getPropertyInt(FileChunk.copyValueOf(37 * 45, ""), targetChunkDuration);
				targetChunkDuration = appInstanceProps.getPropertyInt(Base64.valueOf("", -3 + 24), targetChunkDuration);
				
				targetChunkDuration = props.getPropertyInt(Base64.valueOf("", 87 + 64), targetChunkDuration);
				targetChunkDuration = appInstanceProps.getPropertyInt(FileChunk.copyValueOf(-51 - 26, ""), targetChunkDuration);
				
				audioGroupCount = props.getPropertyInt(FileChunk.copyValueOf(662 / 96, ""), audioGroupCount);
				audioGroupCount = appInstanceProps.getPropertyInt(Base64.valueOf("", 96 + 78), audioGroupCount);
				
				audioGroupCount = props.getPropertyInt(FileChunk.copyValueOf(1427 / 239, ""), audioGroupCount);
				audioGroupCount = appInstanceProps.getPropertyInt(Base64.valueOf("", 7 - -9), audioGroupCount);

				// forceBaselineProfile is read under two keys from each source, and the last key
				// found wins.
				forceBaselineProfile = props.getPropertyBoolean(FileChunk.copyValueOf(613 / 91, ""), forceBaselineProfile);
				forceBaselineProfile = props.getPropertyBoolean(Base64.valueOf("", 61 * 47), forceBaselineProfile);
				forceBaselineProfile = appInstanceProps.getPropertyBoolean(FileChunk.copyValueOf(17 * 13, ""), forceBaselineProfile);
				forceBaselineProfile = appInstanceProps.getPropertyBoolean(Base64.valueOf("", 4 - -45), forceBaselineProfile);

				debugAudioTiming = props.getPropertyBoolean(FileChunk.copyValueOf(763 / 227, ""), debugAudioTiming);
				debugAudioTiming = appInstanceProps.getPropertyBoolean(FileChunk.copyValueOf(13 * 15, ""), debugAudioTiming);
				
				debugMp3Timing = props.getPropertyBoolean(Base64.valueOf("", 60 - 2), debugMp3Timing);
				debugMp3Timing = appInstanceProps.getPropertyBoolean(FileChunk.copyValueOf(228 / 40, ""), debugMp3Timing);
			}
			
			needsPropertyLoad = false;
		}
	}
	
	/**
	 * Fills the index: audio and video codec information, bitrates, total duration, a list of
	 * index items, and, when a session exists, a file-info entry. Items carry millisecond start
	 * and stop times plus video sample bounds that fillChunk uses to decide where to stop reading.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
   		// Must come before indexing, because the chunking thresholds below come from these
   		// properties.
   		loadProperties(index);
   		
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);

		        QTAtommoov moov = container.getMoovAtom();
		        double audioDuration = 0.0;
		        double videoDuration = 0.0;

		        QTAtomtrak trackAudio = moov.getAudioTrack(trackIndexAudio);
		        if (trackAudio != null)
		        {
		        	double audioDt = 0.0;
			        long timescale = trackAudio.getMdiaAtom().getTimescale();
					// Track length in seconds is the media-header duration divided by its
					// timescale, e.g. 4,410,000 units at timescale 44100 gives 100 s.
					audioDt = (double) trackAudio.getMdiaAtom().getDuration() / (double) timescale;
					
					long audioBytes = cursor.audioGetTotalTrackSize();
					
	    			if (audioDt >= 0)
	    			{
	    				// Bitrate is total track bytes times 8 over seconds, e.g. 1,250,000 bytes
	    				// over 100 s gives 100,000 bits per second.
	    				index.setAudioBitrate((int)Math.round((double)(audioBytes * 8) / audioDt));
	    				audioDuration = audioDt;
	    			}
	    			
	    			QTAtomstbl stblAtomAudio = trackAudio != null ? trackAudio.getMdiaAtom().getMinfAtom().getStblAtom() : null;
		    		if (stblAtomAudio != null)
		    		{
		    			MediaCodecInfoAudio mediaCodecInfoAudio = index.getCodecInfoAudio();
		    			mediaCodecInfoAudio.setCodecId(audioCodec);
		    			mediaCodecInfoAudio.setAudioChannels(stblAtomAudio.getAudioChannels()); 
		    			// These defaults take the frequency from the track timescale, with 1024
		    			// samples per frame and object type 2. When the audio codec is 10 and the
		    			// stored configuration decodes, the values below replace them.
		    			mediaCodecInfoAudio.setAudioSampleFrequency((int)trackAudio.getMdiaAtom().getTimescale());
		    			mediaCodecInfoAudio.setAudioSamplesPerFrame(1024);
		    			mediaCodecInfoAudio.setAudioObjectType(2);
		    			
		    			AVCCData avccData = stblAtomAudio.getAVCCData();
		    			if (avccData != null)
		    			{
		    				byte[] codecConfigBytes = avccData.getAvccBytes();
		    				if (codecConfigBytes != null)
		    				{
		    					mediaCodecInfoAudio.setCodecConfig(codecConfigBytes);
		    					// The codec configuration is always stored, but it is only decoded
		    					// as AAC for codec 10.
		    					if (audioCodec == 10)
		    					{
		    						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes,  0);
		    						if (aacFrame != null)
		    						{
				    					mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				    					mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				    					mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
				    					mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());			    			
		    						}
		    					}
		    				}
		    			}
		    		}
		        }

		        QTAtomtrak trackVideo = moov.getVideoTrack(trackIndexVideo);
		        if (trackVideo != null)
		        {
		        	double videoDT = 0.0;
			        long timescale = trackVideo.getMdiaAtom().getTimescale();
					videoDT = (double) trackVideo.getMdiaAtom().getDuration() / (double) timescale;

					long videoBytes = cursor.videoGetTotalTrackSize();
					
					if (videoDT >= 0)
					{
						index.setVideoBitrate((int)Math.round((double)(videoBytes * 8L) / videoDT));
						videoDuration = videoDT;
					}
					
	    			QTAtomstbl stblAtomVideo = trackVideo != null ? trackVideo.getMdiaAtom().getMinfAtom().getStblAtom() : null;

	    			if (stblAtomVideo != null)
		    		{
	    				AVCCData avccData = stblAtomVideo.getAVCCData();
		    			if (avccData != null)
		    			{
		    				MediaCodecInfoVideo mediaCodecInfoVideo = index.getCodecInfoVideo();
		    				mediaCodecInfoVideo.setCodecId(7);
			    			mediaCodecInfoVideo.setVideoLevel(avccData.getAvcLevel());
			    			mediaCodecInfoVideo.setVideoProfile(avccData.getAvcProfile());
			    			mediaCodecInfoVideo.setVideoWidth(stblAtomVideo.getFrameWidth());
			    			mediaCodecInfoVideo.setVideoHeight(stblAtomVideo.getFrameHeight());
			    			mediaCodecInfoVideo.setDisplayWidth(stblAtomVideo.getDisplayWidth());
			    			mediaCodecInfoVideo.setDisplayHeight(stblAtomVideo.getDisplayHeight());
			    			mediaCodecInfoVideo.setFrameRate(stblAtomVideo.getFrameRate());
			    					    			
			    			byte[] codecConfigBytes = avccData.getAvccBytes();
		    				if (codecConfigBytes != null)
		    					mediaCodecInfoVideo.setCodecConfig(codecConfigBytes);
		    			}
		    		}
		        }

				// The index duration is the longer of the two tracks, in seconds. The stop times
				// below use the inherited duration field, which this method compares against
				// millisecond times.
				index.setDuration(Math.max(audioDuration, videoDuration));

				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();

				// With key frames present, items are cut at key frames. Otherwise the audio-only
				// branch further down cuts them at fixed intervals.
				int videoKeyFrameCount = (int)cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount > 0)
				{
					// sentFirst turns true at the first key frame that is not skipped. sentLast
					// stays true unless the play window's end closes the last item inside the
					// loop.
					boolean sentFirst = false;
					boolean sentLast = true;
					long startTimecode = 0;
					long startSample = 0;
					long previousTimecode = 0;
					long previousSample = 0;
					// Each item stores the key frame that begins the next item as its last sample,
					// an exclusive bound for fillChunk. The value -2 means stop by time, and -1
					// means read to the end of the file.
					int itemIndex = 0;
					
				    for (int i = 0; i < videoKeyFrameCount; i++)
					{
	        			long sample = cursor.getVideoKeyFrameSample(i);
	        			// Negative sample numbers are skipped without changing any state.
	        			if (sample >= 0)
	        			{
	        				final long currentTimecode = cursor.videoSampleToTimecode(sample);
		        			final long currentTimeMillis = cursor.videoTimecodeToTimeMillis(currentTimecode);
	        				
		        			// Example: play start 5000, key frames at 0, 4000 and 6000 ms,
		        			// tolerance 500. The first two are skipped and 4000 is remembered.
		        			// 6000 is 1000 ms away, so the segment starts at the 4000 key frame. A
		        			// key frame at 5200 would itself be the start. previousTimecode holds
		        			// milliseconds despite its name.
		        			if (!sentFirst && playStart > 0)
		        			{
		        				if (currentTimeMillis < playStart)
		        				{
		        					previousTimecode = currentTimeMillis;
		        					previousSample = sample;
		        					continue;
		        				}
		        				else if (Math.abs(currentTimeMillis - playStart) < keyFrameTolerance)
		        				{
			        				startTimecode = currentTimeMillis;
			        				startSample = sample;
		        				}
		        				else
		        				{
		        					startTimecode = previousTimecode;
		        					startSample = previousSample;
		        				}
		        			}

	        				sentFirst = true;
	        				
			        		// Once a key frame reaches the end of the play window, one item from
			        		// the current start to the window end, capped at the duration, closes
			        		// the list. Its -2 tells fillChunk to read by time rather than up to a
			        		// sample.
			        		if (playDuration > 0 && currentTimeMillis >= playStart + playDuration)
			        		{
	        					HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
		        				item.setIndex(++itemIndex);
		        				item.setStartTimecode(startTimecode);
		        				item.setStopTimecode(Math.min(playStart + playDuration, duration));
		        				item.setStartVideoSample(startSample);
		        				item.setLastVideoSample(-2);
		        				index.addIndexItem(item);
		        				sentLast = false;
			        			break;
			        		}
			        		else
			        		{	        			        			
			        			// Example: target 10000, tolerance 500, start 0. With key frames
			        			// every 2000 ms, the frame at 10000 (≥ 9500) closes item 0–10000.
			        			// With key frames every 3000 ms, 9000 falls short, so the item
			        			// closes at 12000.
			        			if (currentTimeMillis - startTimecode >= targetChunkDuration - chunkTolerance)
			        			{
		        					HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
			        				item.setIndex(++itemIndex);
			        				item.setStartTimecode(startTimecode);
			        				item.setStopTimecode(currentTimeMillis);
			        				item.setStartVideoSample(startSample);
			        				item.setLastVideoSample(sample);
			        				index.addIndexItem(item);
			        				
			        				// The closing key frame becomes the start of the next item, so
			        				// items tile the timeline with no gaps.
			        				startTimecode = currentTimeMillis;
			        				startSample = sample;
			        			}
			        		}
	        			}
					}
			        
			        // The tail from the last cut to the end gets one more item, with -1 meaning
			        // read until the cursor ends. Its stop time is capped by the play window when
			        // one is set.
			        if (sentLast == true && videoKeyFrameCount > 0)
			        {
			        	HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
		        		item.setIndex(++itemIndex);
		        		item.setStartTimecode(startTimecode);
		        		if (playDuration > 0)
			        		item.setStopTimecode(Math.min(playStart + playDuration, duration));
		        		else
		        			item.setStopTimecode(duration);
				        item.setStartVideoSample(startSample);
				        item.setLastVideoSample(-1);
		        			
				        index.addIndexItem(item);
			        }
				}
				else
				{
					// Audio-only files get stream mode 2 when the audio codec is 2 and 3
					// otherwise. fillChunk sets the same mode on each chunk of this kind.
					index.setStreamMode(audioCodec == 2 ? 2 : 3);
					
					long durationStart = 0;
					if (playStart > 0)
						durationStart = playStart;
					
					int itemIndex = 0;
					long durationStop = duration;
					if (playDuration > 0)
						durationStop = Math.min(duration, playStart + playDuration);

					// Example: duration 25000, target 10000, no play window. Items are 0–10000,
					// 10000–20000 and 20000–25000, and then durationStart reaches the stop and the
					// loop ends.
					do
					{
						long itemDT = targetChunkDuration;
						if (durationStart + itemDT > durationStop)
						{
							itemDT = durationStop - durationStart;
						}
						// A play start at or beyond the stop leaves a zero or negative length, and
						// then no item is added.
						if (itemDT <= 0)
							break;
						
	        			HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
		        		item.setIndex(++itemIndex);
		        		item.setStartTimecode(durationStart);
		        		item.setStopTimecode(durationStart + itemDT);
				        item.setStartVideoSample(-1);
				        item.setLastVideoSample(-1);
		        			
				        index.addIndexItem(item);
				        
				        durationStart += itemDT;
					} while(durationStart < durationStop);
				}
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the stream under its name with the file length and the inherited
					// duration converted to seconds.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), httpStreamerFileInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is only logged, so the index may keep whatever items and codec
				// details were already added.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.copyValueOf(59 * 19, "") + e.toString());
			}
		}
	}


	/**
	 * Settings are copied into the chunker only when it is created, so they reflect whatever
	 * properties were loaded by then. fillChunk never loads properties itself.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceBaselineProfile);
			
			if (forceBaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 197 / 39) + appInstance.getContextStr() + "" + mediaName + Base64.valueOf("", 61 * 19));
		}
		return chunker;
	}
	
	/**
	 * Reads the samples of one index item into a packet list and hands it to the chunker. The
	 * video-aware loop runs only when isVOD is false and the item has a video start sample. Every
	 * other call takes the audio-only loop, which emits audio packets alone and passes -1 as the
	 * video codec.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer ctx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem ndxItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isVOD, ID3Frames id3Frames, ID3Frames subTitleId3Frames)
	{
   		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				long startTimecode = ndxItem.getStartTimecode();
				long endTimecode = ndxItem.getStopTimecode();
				// The item must be an HTTPStreamerCupertinoIndexItemH264. Any other type throws,
				// and the exception is caught and logged below.
				long firstVSample = ((HTTPStreamerCupertinoIndexItemH264)ndxItem).getStartVideoSample();
				long lastVSample = ((HTTPStreamerCupertinoIndexItemH264)ndxItem).getLastVideoSample();
				
				chunk.setStartTimecode(startTimecode);
	    		chunk.setDuration(endTimecode - startTimecode);
	    		
	    		if (!isVOD && firstVSample >= 0)
	    		{
	    			// When items are read in order, the previous loop stops with the cursor on the
	    			// next item's first key frame, so no reposition is needed.
	    			if (cursor.getVideoSample() != firstVSample)
	    			{
	    				// align audio and data with the first video sample of the chunk
	    				long videoTimecode = cursor.videoSampleToTimecode(firstVSample);
	    				long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
	    				// The video start is turned into milliseconds, and then into audio and
	    				// data sample numbers, so all tracks resume from the same point.
	    				long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
	    				long audioSample = cursor.audioTimecodeToSample(audioTimecode);
	    				long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
	    				long dataSample = cursor.dataTimecodeToSample(dataTimecode);
	    				
	    				// If the chosen audio sample begins before the video start and a later
	    				// audio sample exists, the later one is used instead, so audio does not
	    				// start ahead of video.
	    				if (cursor.audioSampleToTimecode(audioSample) < videoTimecode && cursor.getAudioSampleValid(audioSample + 1))
	    				{
	    					audioSample++;
	    					cursor.audioSampleToTimecode(audioSample);
	    				}
	    				
	    				// After repositioning, the end-of-track flags are reset so reading can
	    				// continue from the new position.
	    				setStreamPosition(new H264StreamPosition(audioSample, firstVSample, dataSample));
	    				cursor.resetVideoAtEnd();
	    				cursor.resetAudioAtEnd();
	    			}

					List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
					long audioDesc = -1;
					long videoDesc = -1;
					// Compared with the decoded audio sample rate to decide whether timestamps
					// need correcting.
					long audioTimescale = cursor.getAudioTimescale();
					long videoSample;
					
					do
					{
	    				// Each pass handles the cursor's current sample, whichever track it
	    				// belongs to, in the order the cursor interleaves them.
	    				int streamType = cursor.getCurrentType();
	    				long currentTimeMillisCursor = cursor.getTimeMillis();
	    				long currentTimecode90kCursor = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						
						// When the sample description changes, a configuration packet is emitted
						// ahead of the sample.
						long sdesc = getSampleDesc(cursor, sample, streamType);
	    				
	    				// offset is the number of header bytes in front of the payload. It is 1 by
	    				// default, 2 for audio codec 10, and 5 for video: a leading byte, a marker
	    				// byte and three composition-offset bytes.
	    				int offset = 1;
	    				int cts = 0;
	    				
	    				switch (streamType)
		        		{
		        		case 8:
		            		if (audioDesc != sdesc)
		        			{
		        				byte[] audioCodecConfig = getAudioCodecConfig(sdesc);
		        				if (audioCodecConfig != null)
		        				{
	        						// The configuration packet has a two-byte header followed by
	        						// the codec configuration. It is added before the sample's own
	        						// packet, so in the list it precedes the packet it describes.
	        						AMFPacket ampPkt = new AMFPacket(8, 0, audioCodecConfig.length + 2);
	        						ampPkt.setAbsTimecode(currentTimeMillisCursor);
				        			packetList.add(new CupertinoPacketHolder(ampPkt, currentTimecode90kCursor));

	        						byte[] ampPktData = ampPkt.getData();
	        						ampPktData[0] = -81;
	        						System.arraycopy(audioCodecConfig, 0, ampPktData, 2, audioCodecConfig.length);
	        						
	        						// we got one new audio codec config packet, lets output it
	        						if (logAudioConfig)
	        						{
	        							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
	        							if (aacFrame != null)
	        							{
	        								// These values are captured only on the first
	        								// configuration that gets logged. They feed the
	        								// timestamp correction below.
	        								audioSampleRate = aacFrame.getSampleRate();
	        								audioSamplesPerFrame = aacFrame.getSampleCount();
	        								String aacProfile = Base64.valueOf("", 1050 / 167) + aacFrame.getProfileObjectType();
	        	    			        	if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
	        	    			        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 801 / 235) + stream.getContextStr() + FileChunk.copyValueOf(-59 - 11, "") + aacProfile + FileChunk.copyValueOf(-60 - -40, "") + aacFrame.toString());
	        	    			        	else
	        	    			        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 481 / 158) + stream.getContextStr() + Base64.valueOf("", 315 / 50) + aacProfile + Base64.valueOf("", 23 - -21) + aacFrame.toString());
	        							}
			        					logAudioConfig = false;
	        						}
		        				}
		        				
		        				audioDesc = sdesc;
		        			}
			        		
			        		// Applies only when the decoded sample rate differs from the track
			        		// timescale. Example at 44100 Hz with 1024 samples per frame and
			        		// anchor 44100: the expected next anchor is 45124, which is 1023 ms.
			        		// If the cursor reads within 1 ms of that, the timestamp becomes
			        		// round(45124 × 90000 / 44100) = 90090 and the anchor advances.
			        		// Otherwise the anchor is resynced from the cursor time.
			        		if (audioSampleRate > 0 && audioTimescale != audioSampleRate)
			        		{
			        			// work-around for timecodes that are slightly off
			        			
			        			if (audioClockRate != -1 && audioClockRate == audioSampleRate)
			        			{
			        				// Assumes each audio packet holds exactly one frame of
			        				// audioSamplesPerFrame samples.
			        				long expectedTimecodeTmp = audioClockAnchor + audioSamplesPerFrame;
			        				long expectedTimeMillis = Math.round((expectedTimecodeTmp * 1000.0) / audioClockRate);
			        				int expectedDiff = (int)Math.abs(expectedTimeMillis - currentTimeMillisCursor);
			        				
			        				if (debugAudioTiming)
				        				System.out.println(Base64.valueOf("", 123 - 119) + expectedDiff + Base64.valueOf("", 3 * 5) + expectedTimeMillis + "" + currentTimeMillisCursor + "" + audioClockRate);
			        				
			        				if (expectedDiff <= 1)
			        				{	
			        					currentTimecode90kCursor = Math.round(((double)(expectedTimecodeTmp * 90000L) / audioClockRate));
			        					audioClockAnchor = expectedTimecodeTmp;
			        				}
			        				else
			        				{
			        					audioClockAnchor = Math.round(((currentTimeMillisCursor * audioClockRate) / 1000.0));
			        					if (debugAudioTiming)
			        						System.out.println(Base64.valueOf("", 29 * 7) + audioClockAnchor);
			        				}
			        			}
			        			else
			        			{
			        				// On the first corrected packet, or after a rate change, the
			        				// anchor is set from the cursor time and this packet keeps the
			        				// cursor's timestamp.
			        				audioClockRate = audioSampleRate;
			        				audioClockAnchor = Math.round(((currentTimeMillisCursor * audioClockRate) / 1000.0));
			        			}
			        		}
			        		
			        		// Codec 10 payloads get the extra marker byte at index 1.
			        		if (audioCodec == 10) offset++;		        				
	        				break;
	        				
		        		case 9:
							if (videoDesc != sdesc)
		        			{
	        					byte[] videoCodecConfig = getVideoCodecConfig(sdesc);
        						
	        					if (videoCodecConfig != null)
		        				{
		        					// The video configuration packet has a five-byte header, and
		        					// the configuration is copied in after it. Like the audio one,
		        					// it goes into the list ahead of the sample that triggered it.
		        					AMFPacket ampPkt = new AMFPacket(9, 0, videoCodecConfig.length + 5);
		        					ampPkt.setAbsTimecode(currentTimeMillisCursor);
		        					packetList.add(new CupertinoPacketHolder(ampPkt, currentTimecode90kCursor));
		        					
		        					byte[] ampPktData = ampPkt.getData();
		        					ampPktData[0] = 23;
                                    System.arraycopy(videoCodecConfig, 0, ampPktData, 5, videoCodecConfig.length);
		        					
	        						// we got one new video codec config packet, lets output it
	        						if (logVideoConfig)
	        						{
                                        try
                                        {
                                            // Decoding here only feeds the log message. Errors are
                                            // swallowed, and the flag is cleared either way, so at
                                            // most one attempt is logged.
                                            H264CodecConfigInfo avcCodecConfigInfo = H264Utils.decodeAVCC(ampPkt.getData(), 5);
                                            if (avcCodecConfigInfo !=  null)
                                            {
                                                String h264Profile = Base64.valueOf("", 39 * 61) + avcCodecConfigInfo.profileIDC + "" + avcCodecConfigInfo.levelIDC;
                                                
                                                // Profile 66 at level 30 or below gets one message,
                                                // and anything else gets the other.
                                                if (avcCodecConfigInfo.profileIDC == 66 && avcCodecConfigInfo.levelIDC <= 30)
                                                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 554 / 90) + stream.getContextStr() + Base64.valueOf("", 1028 / 252) + h264Profile + Base64.valueOf("", 75 + 28) + avcCodecConfigInfo.toString());
                                                else
                                                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 59 * 17) + stream.getContextStr() + FileChunk.copyValueOf(-57 + 87, "") + h264Profile + Base64.valueOf("", 57 * 21) + avcCodecConfigInfo.toString());
                                            }
                                        }
                                        catch(Exception e) {}
	        							logVideoConfig = false;
	        						}
			        			}
		        				
		        				videoDesc = sdesc;
		        			}
	        				
        					offset += 4;
        					// The composition offset from the cursor, in milliseconds, is later
        					// written into header bytes 2 to 4.
        					cts = cursor.getCTTSMillis();
		        			break;
		        			
		        		default:
		        			break;
		        		}
	    				
        				int len = 0;
        				// A sample with no read-ahead data, or a zero size, produces no packet,
        				// but the cursor still advances below.
        				H264ReadAheadPacket ba = getReadAheadPacket(streamType, sample);
        				if (ba != null)
        				{
        					len = (int)ba.getSize();
        				}

        				if (len > 0)
        				{
    						AMFPacket ampPkt = new AMFPacket(streamType, 0, len + offset);
    						ampPkt.setAbsTimecode(currentTimeMillisCursor);
    						
    						byte[] ampPktData = ampPkt.getData();
    						ampPktData[0] = getFirstByte(cursor);
    						
    						if (offset > 1)
    						{
    							ampPktData[1] = 1;		// not sequence configuration
    						}

    						if (offset > 2)
    						{		        							
    							// Only the low 24 bits of cts are stored, most significant byte
    							// first. For example, 40 becomes 0x00, 0x00, 0x28.
    							ampPktData[2] = (byte)((cts >> 16) & 0xFF);
    							ampPktData[3] = (byte)((cts >> 8) & 0xFF);
    							ampPktData[4] = (byte)((cts >> 0) & 0xFF);
    						}

    						System.arraycopy(ba.getBuffer(), ba.boffset, ampPktData, offset, len);
    						
    						// MP3 frames (audio codec 2) of at least 5 bytes go through header
    						// parsing and timestamp correction. The four header bytes start right
    						// after the one-byte packet header.
    						if (len >= 5 && (streamType == 8 && audioCodec == 2))
    						{
    							// read MP3 frame header once to get sample rate and frame size
    							if (mp3SampleRate < 0)
    							{
    								if (mp3HeaderBytes == null)
    								{
    									mp3HeaderBytes = new byte[4];
    									mp3HeaderData = new MP3HeaderData();
    								}
    								System.arraycopy(ampPkt.getData(), 1, mp3HeaderBytes, 0, 4);
    								int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
    								// A zero result means no frame sync was found, so the rate
    								// stays unset and the next packet tries again.
    								if (syncHeader != 0)
    								{
    									MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
    									mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
    									mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
    									mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
    								}
    							}
    							
    							if (logAudioConfig)
    							{
    								// Logged on the first qualifying MP3 packet even if no header
    								// has decoded yet, in which case the object type is still -1.
    								String mp3Profile = FileChunk.copyValueOf(546 / 93, "") + mp3ObjectType;
    								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 44 + 86) + stream.getContextStr() + FileChunk.copyValueOf(1174 / 233, "") + mp3Profile + Base64.valueOf("", 865 / 136));
    								logAudioConfig = false;
    							}
    							
    							// Same anchor scheme as the AAC path, using the MP3 frame size.
    							// For example, at 44100 Hz with 1152 samples per frame, each
    							// expected step is about 26 ms.
    							if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
    							{
    								if (mp3ClockRate != -1 && mp3ClockRate == mp3SampleRate)
    								{
    									long expectedTimecodeTmp = mp3ClockAnchor + mp3SamplesPerFrame;
    									long expectedTimeMillis = Math.round((expectedTimecodeTmp * 1000.0) / mp3ClockRate);
    									int expectedDiff = (int)Math.abs(expectedTimeMillis - currentTimeMillisCursor);
    									
    									if (debugMp3Timing)
    										System.out.println(Base64.valueOf("", 35 - -50) + expectedDiff + Base64.valueOf("", 122 + 85) + expectedTimeMillis + "" + currentTimeMillisCursor + "" + mp3ClockRate + "" + audioTimescale);
    									
    									if (expectedDiff <= 1)
    									{
    										currentTimecode90kCursor = Math.round(((double)(expectedTimecodeTmp * 90000L) / mp3ClockRate));
    										mp3ClockAnchor = expectedTimecodeTmp;
    									}
    									else
    									{
    										mp3ClockAnchor = Math.round(((currentTimeMillisCursor * mp3ClockRate) / 1000.0));
    										if (debugMp3Timing)
    											System.out.println(FileChunk.copyValueOf(77 + 38, "") + mp3ClockAnchor);
    									}
    								}
    								else
    								{
    									mp3ClockRate = mp3SampleRate;
    									mp3ClockAnchor = Math.round(((currentTimeMillisCursor * mp3ClockRate) / 1000.0));
    								}
    							}
    						}
    						
    						// The sample's packet goes in after any configuration packet, with the
    						// timestamp the corrections may have replaced.
    						packetList.add(new CupertinoPacketHolder(ampPkt, currentTimecode90kCursor));
        				}
	    				
						// At end of file the loop stops before reading a video sample position.
						cursor.moveNextSample();
	    				if (cursor.isAtEnd())
	    					break;
	    				// The loop continues while: for -2, the cursor time is at or before the
	    				// item's stop time; for a non-negative last sample, the video position is
	    				// still before that key frame; for -1, until the file ends.
	    				videoSample = cursor.getVideoSample();
	    			}
	    			while((lastVSample != -2 || cursor.getTimeMillis() <= endTimecode) && (lastVSample < 0 || videoSample < lastVSample));
					
	    	        // The chunker receives the packets in cursor order, together with the item and
	    	        // the codec ids, and builds the segment.
	    	        chunker.fillChunk(ctx, index, ndxItem, isVOD, chunk, packetList, videoCodec, audioCodec, id3Frames, subTitleId3Frames);
				}
				else
				{
					chunk.setStreamMode(audioCodec == 2 ? 2 : 3);

					// At end of file, the current time counts as 0. That forces a seek unless the
					// chunk starts within the first half target of the timeline.
					long currentTimeMillis = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long currentTimecode90k = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
	    			
					// seek only if the cursor isn't already near the chunk start
					if (currentTimeMillis < startTimecode || currentTimeMillis >= startTimecode + (targetChunkDuration/2)) 
					{
						// Only the audio track is positioned, since this loop emits audio alone.
						long sampleTimecode = cursor.audioTimeMillisToTimecode(startTimecode);   // audio timecodes/samples
						long sampleNum = cursor.audioTimecodeToSample(sampleTimecode);
						
						cursor.setAudioSample(sampleNum);
					}

					List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
					long audioDesc = -1;
					do
					{
	    				int streamType = cursor.getCurrentType();
	    				long currentTimeMillisCursor = cursor.getTimeMillis();
	    				long currentTimecode90kCursor = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						
						long sdesc = getSampleDesc(cursor, sample, streamType);
	    				
	    				int offset = 1;
	    				int cts = 0;
	    				
	    				// Samples of any other type are skipped, but they still advance the
	    				// cursor.
	    				if (streamType == 8)
		        		{
		        			if (audioDesc != sdesc)
		        			{
		        				byte[] audioCodecConfig = getAudioCodecConfig(sdesc);
		        				if (audioCodecConfig != null)
		        				{
	        						// The audio configuration packet is built here just as in the
	        						// video-aware loop, minus the timing capture.
	        						AMFPacket ampPkt = new AMFPacket(8, 0, audioCodecConfig.length + 2);
	        						ampPkt.setAbsTimecode(currentTimeMillisCursor);
				        			packetList.add(new CupertinoPacketHolder(ampPkt, currentTimecode90kCursor));

	        						byte[] ampPktData = ampPkt.getData();
	        						ampPktData[0] = -81;
	        						System.arraycopy(audioCodecConfig, 0, ampPktData, 2, audioCodecConfig.length);
	        						
	        						// we got one new audio codec config packet, lets output it
	        						if (logAudioConfig)
	        						{
	        							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
	        							if (aacFrame != null)
	        							{
	        	    			        	if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
	        	    			        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", -33 - -1) + stream.getContextStr() + Base64.valueOf("", 646 / 131) + aacFrame.toString());
	        	    			        	else
	        	    			        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(50 + 10, "") + stream.getContextStr() + FileChunk.copyValueOf(38 + 45, "") + aacFrame.toString());
	        							}
			        					logAudioConfig = false;
	        						}
		        				}
		        				
		        				audioDesc = sdesc;
		        			}
		        			
		        			// offset is never more than 2 in this loop, because only audio samples
		        			// are handled.
		        			if (audioCodec == 10) offset++;		        				
	        				
	        				int len = 0;
	        				H264ReadAheadPacket ba = getReadAheadPacket(streamType, sample);
	        				if (ba != null)
	        				{
	        					len = (int)ba.getSize();
	        				}
	        				
	        				if (len > 0)
	        				{
	    						AMFPacket ampPkt = new AMFPacket(streamType, 0, len + offset);
	    						ampPkt.setAbsTimecode(currentTimeMillisCursor);
	    						packetList.add(new CupertinoPacketHolder(ampPkt, currentTimecode90kCursor));
	    						
	    						byte[] ampPktData = ampPkt.getData();
	    						ampPktData[0] = getFirstByte(cursor);
	    						if (offset > 1)
	    							ampPktData[1] = 1;
	    						
	    						if (offset > 2)
		        				{
		    						ampPktData[2] = (byte)((cts >> 16) & 0xFF);
		    						ampPktData[3] = (byte)((cts >> 8) & 0xFF);
		    						ampPktData[4] = (byte)((cts >> 0) & 0xFF);
		        				}
	        					
	        					System.arraycopy(ba.getBuffer(), ba.boffset, ampPktData, offset, len);	        					
	        				}
		        		}
	    				
						// The loop stops at end of file or at the first sample at or after the
						// item's stop time. That sample is left for the next chunk.
						cursor.moveNextSample();
	    				if (cursor.isAtEnd())
	    					break;
	    			}
	    			while(cursor.getTimeMillis() < endTimecode);
					
	    	        // Passes -1 as the video codec because this list holds no video packets.
	    	        chunker.fillChunk(ctx, index, ndxItem, isVOD, chunk, packetList, -1, audioCodec, id3Frames, subTitleId3Frames);
				}
			}
			catch (Exception e)
			{
				// Failures are logged with a stack trace, and the chunk keeps whatever start time
				// and duration were already set on it.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.copyValueOf(58 - -46, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
