/*
 * Builds streaming manifest text from DVR stores. getAbsolutePlaylist writes one video section and
 * an optional audio section for a single store. getMultibitratePlaylist merges the stores named by
 * a multi-bitrate playlist into one audio section and one video section, with a quality level for
 * each bitrate. Both read manifest entries at a start time from determineDvrStartTime, scale
 * millisecond timecodes by 10000 into 100 ns ticks, and build the text from the private section,
 * header, quality-level and timeline helpers. Any exception in either public method is logged and
 * the method returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * determineDvrStartTime, calculateDuration, calcBitrate, determineStreamVersion and the debug flag
 * are inherited from DvrPlayerAdapterBase; this class only formats their results.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSmoothStreaming> selfClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first format argument of each log message in this class.
	 */
	private final static Object logPrefix = Base64.valueOf("", -1 - -35);
	
	
	
	@Override
	public byte[] getAbsolutePlaylist(IDvrStreamStore store, long tSaw)
	{
		// Returning early on a null store also keeps the catch block's store.getContextStr() call
		// from failing.
		if (store == null)
			return null;

		try
		{
			IDvrStreamManager dvrStreamManager = store.getDvrManager();
			int minimumAvailableChunks = dvrStreamManager.getMinimumAvailableChunks();
			
			StringBuffer b = new StringBuffer();
			b.append(FileChunk.copyValueOf(-38 - -33, "")).append("\n");
			
			// The header duration and the timeline both come from the video track, so a store
			// without video gives null after a warning.
			if (!store.hasVideo())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(
						String.format(FileChunk.copyValueOf(55 + 87, ""), logPrefix, store));
				return null;
			}

			IDvrManifest manifest = store.getManifest();
			DvrManifestCodecEntry firstCodecInfo = manifest.getCodecEntryForTime(tSaw);
			// A null codec entry stays null, but the quality-level helpers dereference it. A
			// non-empty track with no codec entry therefore throws, and the catch returns null.
			if (firstCodecInfo == null || (!(firstCodecInfo instanceof DvrManifestCodecEntry)))
			{
				firstCodecInfo = null;
			}


			// Video entries are read from this start time. Audio instead starts at the closest
			// audio timecode, found further down.
			long actualTimelineStartTime = determineDvrStartTime(tSaw, store);
			
			// video chunks (track type 9)
			List<DvrManifestEntry> trackInfoVideo = manifest.getPlaylistEntriesAtTime(9, actualTimelineStartTime);
			// Only video entries set the duration. trackDuration caps it by the storage window, so
			// 120000 ms with a 300 s window stays 120000.
			long playlistDuration = calculateDuration(trackInfoVideo);
			long trackDuration = determineDvrWindowDuration(dvrStreamManager.getDvrStorageWindowSeconds(), playlistDuration);

			// durations are in milliseconds, scaled by 10000 to 100 ns units
			b.append(String.format(FileChunk.copyValueOf(-6 - 18, ""), 
					playlistDuration * 10000L, 10000000L, minimumAvailableChunks, trackDuration * 10000L)).append("\n");
			// Auto bitrate is on; 400000 is used only when calcBitrate returns zero or less.
			b.append(videoPlaylistSection(trackInfoVideo, firstCodecInfo, true, 400000));
			
			// audio chunks (track type 8)
			if (store.hasAudio())
			{
				// calculateClosestTime moves the audio start to an audio timecode near the video
				// start, so both timelines begin at about the same point.
				List<DvrManifestEntry> trackInfoAudio = manifest.getPlaylistEntriesAtTime(8, store.calculateClosestTime(8, actualTimelineStartTime));
				// As with video, 12500 applies only when the computed audio bitrate is zero or
				// less.
				b.append(audioPlaylistSection(trackInfoAudio, firstCodecInfo, true, 12500));
			}
			
			b.append(FileChunk.copyValueOf(647 / 132, ""));
			
			// getBytes() encodes with the platform default charset.
			return b.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.valueOf("", 41 * 31), logPrefix, store.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}
	

	/**
	 * Returns the playlist duration in milliseconds, capped by the window, or 0 when the window is
	 * zero or negative. The window times 1000 is computed in int, so it wraps for windows above
	 * 2147483 seconds. Example: a 60 s window and 90000 ms give 60000.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long playlistDuration)
	{
		long trackDuration = 0;
		if (dvrStorageWindowSeconds > 0)
		{
			trackDuration = Math.min(playlistDuration, dvrStorageWindowSeconds*1000);
		}
		return trackDuration;
	}

	
	
	
	/**
	 * Works in two passes over the playlist bitrates. The first picks the stream whose store
	 * supplies the audio section. The second maps each bitrate key to its DVR store. Then one
	 * audio section is built from the chosen store, and one video section takes its header,
	 * duration and timeline from the first store with video entries and gets a quality level from
	 * each such store.
	 */
	@Override
	public String getMultibitratePlaylist(Map<String, String> dvrStreamVersions, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamname, boolean doAutoBitrate, 
			SmoothStreamingLivePlaylist sssplaylist, long tSaw)
	{
		try
		{
			StringBuffer b = new StringBuffer();
			
			// Fallback audio bitrate handed to audioPlaylistSection.
			int DEFAULT_AUDIO_BITRATE = 12500;
			int audioBitrate = 0;
			
			if (debug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.valueOf("", 490 / 136), logPrefix, tSaw, appInstance.getName(), sessionInfo, streamname));

			String dvrManagerId = sessionInfo.getDvrManagerId();
			// -1 means not yet read. The audio store, or else the first mapped store in the video
			// loop, fills it. It stays -1 in the header when no store is found.
			int minimumAvailableChunks = -1;
			
			// build mapping of stream objects from multi-bitrate playlist
			String audioStreamName = sssplaylist.getAudioStreamName();
			String firstPlaylistStreamName = null;
			String genericStreamName = null;
			// Uses the playlist stream that matches the audio stream name. Otherwise it uses the
			// first entry that has a stream name.
			for(String key : sssplaylist.getBitrates())
			{
				// The parsed value is discarded. A non-numeric bitrate key throws
				// NumberFormatException here, so the method ends in the catch and returns null.
				Integer.parseInt(key);
				SmoothStreamingLivePlaylistEntry entry = sssplaylist.get(key);
				String playlistStreamName = entry.getStreamName();
				
				if (playlistStreamName == null)
					continue;
				
				if (firstPlaylistStreamName == null)
					firstPlaylistStreamName = playlistStreamName;

				if (playlistStreamName.equals(audioStreamName))
				{
					genericStreamName = playlistStreamName;
				}
			}
			
			if (genericStreamName == null)
			{
				genericStreamName = firstPlaylistStreamName;
			}

			IDvrStreamStore streamForManifest = null;
			// When no manager or store is found, streamForManifest stays null, and the second pass
			// may fill it from any mapped store that has audio.
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, genericStreamName, false);

			if (dvrStreamManager == null) {
				System.out.println(Base64.valueOf("", 63 * 47));
			}
			else
				streamForManifest = dvrStreamManager.getStreamStore(determineStreamVersion(dvrStreamManager, dvrStreamVersions, genericStreamName));
			
			if (streamForManifest == null) {
				System.out.println(FileChunk.copyValueOf(66 - 52, ""));
			}


			// iterate over streams from multi-bitrate playlist
			Map<String, IDvrStreamStore> fmsStreamMapping = new HashMap<String, IDvrStreamStore>();
			for(String key : sssplaylist.getBitrates())
			{
				SmoothStreamingLivePlaylistEntry entry = sssplaylist.get(key);
				IDvrStreamStore tmpDvrStream = null;
				String playlistStreamName = entry.getStreamName();
				
				IDvrStreamManager tmpDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, playlistStreamName, false);

				if (tmpDvrStreamManager == null) {
					System.out.println(FileChunk.copyValueOf(24 - -6, ""));
				}
				else
					tmpDvrStream = tmpDvrStreamManager.getStreamStore(determineStreamVersion(tmpDvrStreamManager, dvrStreamVersions, playlistStreamName));
				
				// Streams without a store are left out of the mapping, so they get no quality
				// level.
				if (tmpDvrStream == null) {
					System.out.println(Base64.valueOf("", 1194 / 193) + playlistStreamName + FileChunk.copyValueOf(889 / 234, ""));
					continue;
				}

				fmsStreamMapping.put(key, tmpDvrStream);
				
				// fall back to the first stream that carries audio
				if (streamForManifest == null && tmpDvrStream.hasAudio())
					streamForManifest = tmpDvrStream;
			}


			// Ticks per second; it matches the 10000 scaling of millisecond values (1000 ms ×
			// 10000).
			long timescale = 10000000L;
			long trackDuration = 0;
			long playlistDuration = 0;


			// audio chunks
			String audioManifestXML = "";
			// Without a store that has audio, the audio section stays empty and the manifest has
			// only video.
			if (streamForManifest != null && streamForManifest.hasAudio())
			{
				long timelineStartTime = determineDvrStartTime(tSaw, streamForManifest);
				IDvrManifest manifest = streamForManifest.getManifest();
				DvrManifestCodecEntry firstCodecInfo = manifest.getCodecEntryForTime(timelineStartTime);
		
				if (firstCodecInfo == null || (!(firstCodecInfo instanceof DvrManifestCodecEntry)))
				{
					firstCodecInfo = null;
				}
				
				if (minimumAvailableChunks == -1)
					minimumAvailableChunks = streamForManifest.getDvrManager().getMinimumAvailableChunks();
			
				List<DvrManifestEntry> trackInfoAudio = manifest.getPlaylistEntriesAtTime(8, streamForManifest.calculateClosestTime(8, timelineStartTime));
				
				// An explicit bitrate comes first from the entry's audio bitrate, then from the
				// string audio bitrate. A non-numeric string throws and the method returns null.
				if (!doAutoBitrate)
				{
					if (sssplaylist.getEntryBitrateAudio() > 0)
						audioBitrate = sssplaylist.getEntryBitrateAudio();
					else if (sssplaylist.getAudioBitrate() != null)
						audioBitrate = Integer.parseInt(sssplaylist.getAudioBitrate());
				}
				
				// With no positive explicit bitrate, the bitrate is computed from the entries.
				if (audioBitrate <= 0)
					doAutoBitrate = true;
				
				audioManifestXML = audioPlaylistSection(trackInfoAudio, firstCodecInfo, doAutoBitrate, DEFAULT_AUDIO_BITRATE);
			}

		    StringBuffer qualityLevelStringBuffer = new StringBuffer();
		    String chunkTimelineXML = "";
		    // Set once the first store with video entries has supplied the header, duration and
		    // timeline.
		    boolean onlyOnceVideoTrackHeader = false;
		    // Starts at 1 and is passed as videoStreamId-1, so the quality levels get indices 0,
		    // 1, 2 and so on, counting only stores with video entries.
		    int videoStreamId = 1;

			Set<String> fmsStreamMappingBitrates = fmsStreamMapping.keySet(); 
			// HashMap key order is unspecified, so this order, not the playlist order, decides
			// which store supplies the header and which index each bitrate gets.
			for(String key : fmsStreamMappingBitrates)
			{
				int bitrate = Integer.parseInt(key);
				IDvrStreamStore tmpDvrStream = fmsStreamMapping.get(key);
				
				if (tmpDvrStream == null) {
					System.out.println(Base64.valueOf("", 424 / 127));
					continue;
				}

				if (minimumAvailableChunks == -1)
				{
					IDvrStreamManager tmpDvrStreamManager = tmpDvrStream.getDvrManager();
					minimumAvailableChunks = tmpDvrStreamManager.getMinimumAvailableChunks();
				}
				
				IDvrManifest manifest = tmpDvrStream.getManifest();
				long timelineStartTime = determineDvrStartTime(tSaw, tmpDvrStream);
				DvrManifestCodecEntry firstCodecInfo = manifest.getCodecEntryForTime(timelineStartTime);

				if (firstCodecInfo == null || (!(firstCodecInfo instanceof DvrManifestCodecEntry)))
				{
					firstCodecInfo = null;
				}

				// process video chunks
				List<DvrManifestEntry> trackInfoVideo = manifest.getPlaylistEntriesAtTime(9, timelineStartTime);

			    // Stores with no video entries at their start time add nothing to the video
			    // section.
			    if (trackInfoVideo.size() > 0)
			    {
			    	// add video track header and chunk timeline (only once)
			    	if(!onlyOnceVideoTrackHeader)
			    	{
				    	// The header count is the size of the whole mapping. The dimensions come
				    	// from this store's codec entry.
				    	qualityLevelStringBuffer.append(videoTrackHeader(fmsStreamMapping.size(), trackInfoVideo, firstCodecInfo));
				    	qualityLevelStringBuffer.append("\n");
			    		
			    		// Duration, window cap and chunk timeline all come from this first store,
			    		// so the other bitrates share its timeline.
			    		playlistDuration = calculateDuration(trackInfoVideo);
			    		trackDuration = determineDvrWindowDuration(tmpDvrStream.getDvrManager().getDvrStorageWindowSeconds(), playlistDuration);
			    		chunkTimelineXML = chunkTimeline(trackInfoVideo);
			    		onlyOnceVideoTrackHeader = true;
			    	}

				    qualityLevelStringBuffer.append(videoQualityLevel(videoStreamId-1, trackInfoVideo, firstCodecInfo, false, bitrate));
				    qualityLevelStringBuffer.append("\n");
				    
					videoStreamId++;
			    }
			}
			
			// The single shared timeline follows all the quality levels.
			qualityLevelStringBuffer.append(chunkTimelineXML);
			
			// end video track section
			qualityLevelStringBuffer.append(FileChunk.copyValueOf(-58 - -7, ""));
			qualityLevelStringBuffer.append("\n");
			
			// build xml manifest response
	    	b.append(String.format(FileChunk.copyValueOf(53 * 49, ""), 
	    			playlistDuration * 10000L, timescale, minimumAvailableChunks, trackDuration * 10000L)).append("\n");
			
			// Output order: the formatted header, the audio section, then the video section.
			b.append(audioManifestXML);
			b.append(qualityLevelStringBuffer);
			
			b.append(FileChunk.copyValueOf(19 - 29, ""));

			return b.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.valueOf("", -20 - -51), logPrefix, streamname), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * An empty entry list gives an empty string. Otherwise the section holds a header for one
	 * track, quality level 0 and the chunk timeline, followed by closing text.
	 */
	private final String audioPlaylistSection(List<DvrManifestEntry> trackInfo, DvrManifestCodecEntry codecInfoForTS, boolean doAutoBitrate, int defBitrate)
	{
		StringBuffer b = new StringBuffer();

		if (trackInfo.size() > 0)
		{
			b.append(audioTrackHeader(1, trackInfo));
			b.append("\n");
			b.append(audioQualityLevel(0, trackInfo, codecInfoForTS, doAutoBitrate, defBitrate));
			b.append("\n");
			b.append(chunkTimeline(trackInfo));
			b.append(Base64.valueOf("", 54 - -33)).append("\n");
		}

		return b.toString();
	}
	
	/**
	 * Fills the format with the chunk count, the track count and an extra string. With no entries
	 * it returns an empty string.
	 */
	private final String audioTrackHeader(int nbAudioTrack, List<DvrManifestEntry> trackInfo)
	{
		String audioHeader = "";
		int nbChunk = trackInfo.size();

		if (nbChunk > 0)
		{
			String headerExtra = String.format(Base64.valueOf("", 118 + 6));

			// construct stream header
			audioHeader = String.format(Base64.valueOf("", 49 * 39), nbChunk, nbAudioTrack, headerExtra);
		}
		
		return audioHeader;
	}
	
	/**
	 * In auto mode calcBitrate decides the bitrate, falling back to audioBitrate when the result
	 * is zero or less. codecInfoForTS must be non-null when entries exist.
	 */
	private final String audioQualityLevel(int audioBitrateIndex, List<DvrManifestEntry> trackInfo, DvrManifestCodecEntry codecInfoForTS, boolean doAutoBitrate, int audioBitrate)
	{
		String audioTrackQuality = "";
	
		if (trackInfo.size() > 0)
		{
			int audioBPS = audioBitrate;
			
			if (doAutoBitrate)
			{
				audioBPS = calcBitrate(trackInfo);
				
				if (audioBPS <= 0)
					audioBPS = audioBitrate;
			}
			
			MediaCodecInfoAudio audioTrackInfo = codecInfoForTS.getAudioCodec();
			
			int codecID = audioTrackInfo.getCodecId();
			int freq = audioTrackInfo.getAudioSampleFrequency();
			// The raw audio codec config is written as hex into the quality level.
			String AACHex = BufferUtils.encodeHexString(audioTrackInfo.getCodecConfig()); 

			String codecLabel = FileChunk.copyValueOf(22 - -54, "");
			String codecTag = FileChunk.copyValueOf(50 - 16, "");

			// Codec ids 10 and 2 choose their own label and tag; any other id keeps the defaults.
			if (codecID == 10)
			{
				codecLabel = FileChunk.copyValueOf(761 / 244, "");
				codecTag = Base64.valueOf("", 657 / 116);
			}
			else if (codecID == 2)
			{
				codecLabel = Base64.valueOf("", 13 + 74);
				codecTag = Base64.valueOf("", 96 - 76);
			}
			
			audioTrackQuality = String.format(Base64.valueOf("", 5 - 22), audioBitrateIndex, audioBPS, codecLabel, freq, audioTrackInfo.getAudioChannels(), codecTag, AACHex);
		}

		return audioTrackQuality;
	}


	/**
	 * Same layout as audioPlaylistSection: the header, quality level and timeline, followed by
	 * closing text, or an empty string when there are no entries.
	 */
	private final String videoPlaylistSection(List<DvrManifestEntry> trackInfo, DvrManifestCodecEntry codecInfoForTS, boolean doAutoBitrate, int defBitrate)
	{
		
		StringBuffer b = new StringBuffer();

		if (trackInfo.size() > 0)
		{
			b.append(videoTrackHeader(1, trackInfo, codecInfoForTS));
			b.append("\n");
			b.append(videoQualityLevel(0, trackInfo, codecInfoForTS, doAutoBitrate, defBitrate));
			b.append("\n");
			b.append(chunkTimeline(trackInfo));
			b.append(FileChunk.copyValueOf(1047 / 173, "")).append("\n");
		}

		return b.toString();
	}
	
	

	/**
	 * Display width and height are each passed twice to the format, together with the chunk and
	 * track counts.
	 */
	private final String videoTrackHeader(int nbVideoTrack, List<DvrManifestEntry> trackInfo, DvrManifestCodecEntry codecInfoForTS)
	{
		String header = "";
		int nbChunk = trackInfo.size();

		if (nbChunk > 0)
		{
			MediaCodecInfoVideo videoTrackInfo = codecInfoForTS.getVideoCodec();
			int videoHeight = videoTrackInfo.getDisplayHeight();
			int videoWidth = videoTrackInfo.getDisplayWidth();

			String headerExtra = String.format(FileChunk.copyValueOf(82 - 54, ""));

			// construct stream header
			header = String.format(Base64.valueOf("", 61 * 57), 
										nbChunk, nbVideoTrack, videoWidth, videoHeight, videoWidth, videoHeight, headerExtra);
		}
		
		return header;
	}
	
	/**
	 * The bitrate comes from calcBitrate in auto mode, or from videoBitrate when auto mode is off
	 * or the result is zero or less. Resolution and private data come from the codec entry's video
	 * codec.
	 */
	private final String videoQualityLevel(int videoBitrateIndex, List<DvrManifestEntry> trackInfo, DvrManifestCodecEntry codecInfoForTS, boolean doAutoBitrate, int videoBitrate)
	{
		String videoTrackQuality = "";
		
		if (trackInfo.size() > 0)
		{
			int videoBPS = videoBitrate;
			
			if (doAutoBitrate)
			{
				videoBPS = calcBitrate(trackInfo);
				
				if (videoBPS <= 0)
					videoBPS = videoBitrate;
			}
			
			
			MediaCodecInfoVideo videoTrackInfo = codecInfoForTS.getVideoCodec();
			int videoHeight = videoTrackInfo.getDisplayHeight();
			int videoWidth = videoTrackInfo.getDisplayWidth();
			byte[] codecConfig = videoTrackInfo.getCodecConfig();

			// codec private data built from the AVCC configuration, if it can be parsed
			String AVCCHex = "";
			// The whole codec config is parsed as AVCC; a null codec config throws at length. If
			// parsing returns null, the private data field is left empty.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (configParts != null)
			{
				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(configParts);
				AVCCHex = FileChunk.copyValueOf(89 + 7, "") + BufferUtils.encodeHexString(privateData) + "";
			}
			
			String codecLabel = Base64.valueOf("", 57 * 13);
			
			videoTrackQuality = String.format(FileChunk.copyValueOf(-1 - 13, ""), videoBitrateIndex, videoBPS, codecLabel, videoWidth, videoHeight, AVCCHex);
		}

		return videoTrackQuality;
	}
	
	/**
	 * Writes one line for each entry with its start and its duration, both times 10000. For
	 * example, start 2000 ms and stop 4000 ms give 20000000 and 20000000.
	 */
	private final String chunkTimeline(List<DvrManifestEntry> trackInfo)
	{
		StringBuffer qualityLevelStringBuffer = new StringBuffer();
		
		int index = 0, nbChunks = trackInfo.size();
		if (nbChunks > 0)
		{
			DvrManifestEntry cti;
			for(index = 0; index < nbChunks ; index++)
			{
			    cti = trackInfo.get(index);
			    long startTime = cti.getStartTimecode();
			    long stopTime = cti.getStopTimecode();
			    qualityLevelStringBuffer.append(String.format(Base64.valueOf("", 21 * 63), startTime * 10000L, (stopTime - startTime) * 10000L)).append("\n");
			}
			
		}
		
		return qualityLevelStringBuffer.toString();
	}
	
}
