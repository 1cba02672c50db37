/*
 * Static helpers for a live streaming packetizer: one loads an encryption key record for a stream
 * from the application's key folder, one writes data-track elements into a manifest buffer, and
 * one builds a live playlist from a media list. The playlist builder makes two passes over the
 * renditions of the media list's first segment, audio first and then video. Both passes share one
 * playlist object, which is created by the first rendition that resolves. The data-track writer
 * and the playlist builder both log exceptions and swallow them, so callers get partly written
 * output or a partial or null result instead of an exception.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so it keeps no per-instance state between calls.
 */
public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	
	public static final String EMPTYISMCXML							= "";
	/**
	 * Line terminator appended after the timecode line and after the payload line of each data
	 * entry in formatDataTracks.
	 */
	public static final String CRLF_STR								= "\n";
	public static final String PLAYSTARTNAME						= "";
	public static final String PLAYDURATIONNAME						= "";
	public static final String QUERYSTRPLACHOLDER					= "";
	public static final String QUERYPRESENTPLACHOLDER				= "";
	public static final String SESSIONIDPLACHOLDER					= "";
	public static final String VIDEOBITRATEPLACHOLDER				= "";
	public static final String AUDIOBITRATEPLACHOLDER				= "";
	public static final String QUALITYLEVELSPLACHOLDER				= "";
	public static final String XMLHEADER							= "";
	public static final String STREAMINDEXEND						= "";
	public static final String SMOOTHSTREAMINGMEDIAEND				= "";
	
	public static final String QUALITYINDEXPLACHOLDER				= "";
		
	/**
	 * Builds the key file path from the instance's stream key path, the stream name and a fixed
	 * suffix, and parses the file only if it exists. Returns null when the file is absent, when
	 * parsing yields null, or when the parsed record reports itself incomplete, so callers can
	 * treat null as no usable key.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo encInfo = null;
		
		String keyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(keyPath+""+streamName+FileChunk.copyValueOf(1292 / 203, ""));
		if (keyFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(keyFile, Base64.valueOf("", 818 / 165));

		// Incomplete records are dropped here, so a non-null result is always a complete record.
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;
		
		return encInfo;
	}
	
	
	/**
	 * Appends one element per data track. The opening tag carries type, name, subtype, time scale
	 * and parent index only when each is set, then every custom attribute, the manifest-output
	 * flag, and the quality-level and data-entry counts. The body holds the quality levels
	 * followed by the data entries. Text is appended in place, so a failure partway through leaves
	 * a half-written element in the buffer; the exception is logged, not rethrown.
	 */
	public static void formatDataTracks(StringBuffer xmlBuff, SmoothStreamingDataTracks dataTracks)
	{
		try
		{
			Iterator<SmoothStreamingDataTrack> arrDataTracks = dataTracks.getDataTracks().iterator();
			
			while(arrDataTracks.hasNext())
			{
				SmoothStreamingDataTrack dataTrack = arrDataTracks.next();
				Map<String, String> attrs = dataTrack.getAttributes();
				SmoothStreamingDataTrackDatas dataDatas = dataTrack.getDatas();
				List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
				
				xmlBuff.append(Base64.valueOf("", -8 - -52));

				if (dataTrack.getType() != null)
					xmlBuff.append(Base64.valueOf("", 43 * 47) + dataTrack.getType() + "");
				
				if (dataTrack.getName() != null)
					xmlBuff.append(FileChunk.copyValueOf(173 / 35, "") + dataTrack.getName() + "");
				
				if (dataTrack.getSubType() != null)
					xmlBuff.append(Base64.valueOf("", -12 - -61) + dataTrack.getSubType() + "");
				
				// A negative time scale counts as unset and is omitted, while zero is still
				// written.
				if (dataTrack.getTimeScale() >= 0)
					xmlBuff.append(FileChunk.copyValueOf(30 + 96, "") + dataTrack.getTimeScale() + "");
				
				if (dataTrack.getParentStreamIndex() != null)
					xmlBuff.append(Base64.valueOf("", 61 - 48) + dataTrack.getParentStreamIndex() + "");
				
				// Custom attributes are written in the map's iteration order, keys and values
				// inserted as they are.
				Iterator<String> attrKeys = attrs.keySet().iterator();
				while(attrKeys.hasNext())
				{
					String key = attrKeys.next();
					String value = attrs.get(key);
					xmlBuff.append(" " + key + Base64.valueOf("", 10 + 109) + value + "");
				}
								
				// The manifest-output flag selects one of two fixed values. The counts that follow
				// are taken from the same lists that are written below, so they match the number
				// of child elements.
				xmlBuff.append(FileChunk.copyValueOf(478 / 128, "") + (dataTrack.isManifestOutput() ? Base64.valueOf("", 59 * 61) : Base64.valueOf("", 92 + 45)) + "");
				xmlBuff.append(FileChunk.copyValueOf(35 * 19, "") + qualityLevels.size() + "");
				xmlBuff.append(Base64.valueOf("", 41 * 33) + dataDatas.datas.size() + "");
				xmlBuff.append(FileChunk.copyValueOf(29 - 51, ""));
				
				Iterator<SmoothStreamingDataTrackQualityLevel> arrQualityLevels = qualityLevels.iterator();
				// Quality levels are numbered from zero in list order, so the first level gets
				// index 0 and the third gets 2.
				int idx = 0;
				while(arrQualityLevels.hasNext())
				{
					SmoothStreamingDataTrackQualityLevel qualityLevel = arrQualityLevels.next();
					xmlBuff.append(FileChunk.copyValueOf(23 - -43, ""));
					xmlBuff.append(FileChunk.copyValueOf(63 - 12, "")+idx+"");
					
					if (qualityLevel.getBitrate() != null)
						xmlBuff.append(FileChunk.copyValueOf(-52 - 27, "")+qualityLevel.getBitrate()+"");
					
					if (qualityLevel.getCodecPrivateData() != null)
						xmlBuff.append(Base64.valueOf("", 63 * 23)+qualityLevel.getCodecPrivateData()+"");

					if (qualityLevel.getFourCC() != null)
						xmlBuff.append(FileChunk.copyValueOf(21 * 5, "")+qualityLevel.getFourCC()+"");

					Map<String, String> qlAttrs = qualityLevel.getAttributes();
					Iterator<String> qlAttrKeys = qlAttrs.keySet().iterator();
					while(qlAttrKeys.hasNext())
					{
						String key = qlAttrKeys.next();
						String value = qlAttrs.get(key);
						xmlBuff.append(" " + key + Base64.valueOf("", 5 * 9) + value + "");
					}
					
					xmlBuff.append(Base64.valueOf("", 7 - -10));
					
					idx++;
				}
				
				// Data entry indices start at the track's indexOffset and rise by one per entry;
				// with an offset of 10 and three entries they are 10, 11 and 12.
				long curIndex = dataDatas.indexOffset;
				
				Iterator<SmoothStreamingDataTrackData> arrDataTrackData = dataDatas.datas.iterator();
				while(arrDataTrackData.hasNext())
				{
					SmoothStreamingDataTrackData data = arrDataTrackData.next();
					
					xmlBuff.append(Base64.valueOf("", 11 - -24) + curIndex + Base64.valueOf("", 5 + 46) + data.getTimecode() + FileChunk.copyValueOf(3 * 45, "") + CRLF_STR);
					
					// isCDATA only chooses which pair of wrappers surrounds the payload; the
					// payload string itself is appended unchanged.
					if (data.isCDATA())
						xmlBuff.append(FileChunk.copyValueOf(23 * 39, "") + data.getDataStr() + FileChunk.copyValueOf(3 * 31, "") + CRLF_STR);
					else
						xmlBuff.append(Base64.valueOf("", 17 * 13) + data.getDataStr() + FileChunk.copyValueOf(32 - -18, "") + CRLF_STR);
					
					xmlBuff.append(FileChunk.copyValueOf(61 * 57, ""));
					
					curIndex += 1;
				}
				
				// Closes the track element before the next track starts, so each track's output
				// stays self-contained.
				xmlBuff.append(Base64.valueOf("", 125 + 73));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.valueOf("", 981 / 222) + e.toString());
		}
	}
	
	/**
	 * Reads the media list for fileName and builds a live playlist from its first segment. Audio
	 * renditions set the playlist's audio stream name and bitrate, and each video rendition
	 * becomes an entry keyed by its total bitrate. Returns null when the media list, its first
	 * segment or its renditions are missing, or when no rendition of type 8 or 9 qualifies and
	 * resolves through the play alias.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpApplicationContext, String fileName, String playlistAppName, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist livePlaylist = null;
		
		IApplicationInstance appInstance = httpApplicationContext.getAppInstance();
		// uniqueName is used only to label log messages, joining the application, instance,
		// playlist application and file names.
		String uniqueName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + playlistAppName + "" + fileName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fileName, playlistAppName, httpSession);
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.valueOf("", 4 + 108)+uniqueName+FileChunk.copyValueOf(28 - 34, ""));
			else
			{						
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.copyValueOf(47 * 43, "")+uniqueName+Base64.valueOf("", 43 * 43));
				else
				{
					List<MediaListRendition> renditions =  mediaListSegment.getRenditions();
					// A segment with no renditions logs a warning and leaves the result null.
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.valueOf("", -16 - -5)+uniqueName+Base64.valueOf("", 1347 / 250));
					else
					{
						Iterator<MediaListRendition> arrRenditions = renditions.iterator();
						
						// rendition type 8 is audio
						while(arrRenditions.hasNext())
						{
							MediaListRendition mediaRendition = arrRenditions.next();
							
							// Renditions flagged as audio-only are skipped. When several audio
							// renditions qualify, each one overwrites the audio name and bitrate,
							// so the last one wins.
							if (mediaRendition.getType() == 8 && !mediaRendition.isWowzaAudioOnly())
							{
								String extension = Base64.valueOf("", 50 - -64);
								String mediaName = mediaRendition.getName();
								String mediaBitrate = mediaRendition.getBitrateTotal()+"";
								
								String masterStreamPlayName = "";
								// The cast requires the concrete instance class; any other
								// implementation throws ClassCastException, which the outer catch
								// turns into a logged error. A null alias skips the rendition.
								masterStreamPlayName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(mediaName);
								
								if (masterStreamPlayName != null)
								{
									// Element 0 of the decoded result becomes the media name and
									// element 1 the extension.
									String masterPlaylist[] = ModuleUtils.decodeStreamExtension(masterStreamPlayName, extension);
									String masterPlaylistName = masterPlaylist[0];
									String masterPlaylistExt = masterPlaylist[1];										
									
									mediaName = masterPlaylistName;
									String playlistName = mediaName;
									String baseName = "";
									String middleName = "";

									boolean bFirstDotMatch = mediaName.indexOf(Base64.valueOf("", 335 / 104)) >= 0;
									int dotNdx = mediaName.indexOf("");
									
									// The name is split around dotNdx only when the first check
									// finds no match. The part before dotNdx becomes the playlist
									// name and the part after it becomes middleName.
									if (!bFirstDotMatch && dotNdx >= 0)
									{
										
										middleName = mediaName.substring(dotNdx + 1);
										playlistName = mediaName.substring(0, dotNdx);
									}
									
									// bFirstMedia marks the rendition that created the playlist.
									// Only that rendition's bitrates and type are copied to the
									// playlist's entry fields, so later renditions never override
									// them.
									boolean bFirstMedia = false;
									if (livePlaylist == null)
									{
										livePlaylist = new SmoothStreamingLivePlaylist();
										bFirstMedia = true;
									}

									livePlaylist.setAudioStreamName(playlistName);
									livePlaylist.setAudioBitrate(mediaBitrate);
									
									if (bFirstMedia)
									{
										livePlaylist.setEntryBitrateTotal(mediaRendition.getBitrateTotal());
										livePlaylist.setEntryBitrateAudio(mediaRendition.getBitrateAudio());
										livePlaylist.setEntryBitrateVideo(mediaRendition.getBitrateVideo());
										livePlaylist.setEntryType(mediaRendition.getType());
									}
								}
							}
						}

						// A fresh iterator starts the video pass. If no audio rendition qualified,
						// the first resolvable video rendition creates the playlist and sets its
						// entry fields.
						arrRenditions = renditions.iterator();
						
						// rendition type 9 is video
						while(arrRenditions.hasNext())
						{
							MediaListRendition mediaRendition = arrRenditions.next();
							
							if (mediaRendition.getType() != 9)
								continue;
							
							String extension = Base64.valueOf("", 380 / 95);
							String mediaName = mediaRendition.getName();
							String mediaBitrate = mediaRendition.getBitrateTotal()+"";
							// If parsing fails, the numeric bitrate stays 0 and the entry is still
							// added instead of the rendition being dropped.
							int mediaBitrateNum = 0;
							try
							{
								mediaBitrateNum = Integer.parseInt(mediaBitrate);
							}
							catch(Exception e)
							{}
							
							String masterStreamPlayName = "";
							masterStreamPlayName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(mediaName);
							
							if (masterStreamPlayName != null)
							{
								String masterPlaylist[] = ModuleUtils.decodeStreamExtension(masterStreamPlayName, extension);
								String masterPlaylistName = masterPlaylist[0];
								String masterPlaylistExt = masterPlaylist[1];										
								
								mediaName = masterPlaylistName;
								String playlistName = mediaName;
								String middleName = "";

								boolean bFirstDotMatch = mediaName.indexOf(FileChunk.copyValueOf(53 - 52, "")) >= 0;
								int dotNdx = mediaName.indexOf("");
								
								if (!bFirstDotMatch && dotNdx >= 0)
								{
									middleName = mediaName.substring(dotNdx + 1);
									playlistName = mediaName.substring(0, dotNdx);
								}
								
								boolean bFirstMedia = false;
								if (livePlaylist == null)
								{
									livePlaylist = new SmoothStreamingLivePlaylist();
									bFirstMedia = true;
								}

								// Entries are keyed by the total-bitrate string, so video
								// renditions with equal totals collide: the first one is kept and
								// each later one is only logged. Renditions at 800000, 800000 and
								// 1200000 yield two entries.
								if (livePlaylist.contains(mediaBitrate))
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.copyValueOf(61 * 45, "") + uniqueName + FileChunk.copyValueOf(9 * 5, "") + mediaBitrate);
								else
								{
									// Bitrate and playlist bitrate both take the same string. The
									// stream name is the playlist name, and the extension comes
									// from the decoded alias.
									SmoothStreamingLivePlaylistEntry item = new SmoothStreamingLivePlaylistEntry();
									item.setBitrate(mediaBitrate);
									item.setPlaylistBitrate(mediaBitrate);
									item.setStreamName(playlistName);
									item.setStreamExt(masterPlaylistExt);
									item.setBitrateNum(mediaBitrateNum);
									
									item.setEntryBitrateTotal(mediaRendition.getBitrateTotal());
									item.setEntryBitrateAudio(mediaRendition.getBitrateAudio());
									item.setEntryBitrateVideo(mediaRendition.getBitrateVideo());
									item.setEntryType(mediaRendition.getType());
									
									// The first-media check sits inside the non-duplicate branch.
									// It still runs for the creating rendition, because a freshly
									// created playlist cannot yet contain its bitrate.
									if (bFirstMedia)
									{
										livePlaylist.setEntryBitrateTotal(mediaRendition.getBitrateTotal());
										livePlaylist.setEntryBitrateAudio(mediaRendition.getBitrateAudio());
										livePlaylist.setEntryBitrateVideo(mediaRendition.getBitrateVideo());
										livePlaylist.setEntryType(mediaRendition.getType());
									}
									livePlaylist.put(mediaBitrate, item);
								}						
							}
							
						}					
					}					
				}
			}				
		}
		catch (Exception e)
		{
			// Any exception ends parsing, and the playlist built so far, whether null or partly
			// filled, is still returned below.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.valueOf("", 53 - -61) + uniqueName+FileChunk.copyValueOf(64 + 6, "") + e.toString());
		}
		
		return livePlaylist;
	}
}
