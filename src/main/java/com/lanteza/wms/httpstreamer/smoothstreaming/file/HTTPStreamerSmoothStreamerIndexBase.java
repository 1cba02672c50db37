/*
 * Builds the index and playlist for one on-demand smooth-streaming file from a set of per-bitrate
 * audio and video entries, and serves their fragments. A caller runs init first, which stores the
 * session and application, reads the manifest version numbers and sets up PlayReady keys.
 * Subclasses then register entries through addVideoEntry and addAudioEntry. indexFile opens the
 * entries, prunes them and re-keys both maps by bitrate text. getPlaylistStr and getFragment read
 * those maps and the primary keys afterwards, and close closes every remaining entry.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public final static String SINGLEBITRATE = "";
	public final static String AUDIOBITRATE = "";
	public final static String VIDEOBITRATE = "";
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Keyed by bitrate text. The key is the registration key until indexFile re-keys the map;
	 * afterwards it is the reported or overriding bitrate.
	 */
	protected Map<String,HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String,HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * A HashMap has no order, so this list keeps video registration order; indexFile uses it to
	 * pick the first surviving entry as primary.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Key into videoEntries of the entry whose fragments and media info drive the video part of
	 * the playlist; null while no video entry is known.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";
	
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	

	/**
	 * Copied from init; the per-entry play start and duration checked in getPlaylistStr come from
	 * the entries themselves.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	/**
	 * Starts at -1 and is only read and written through the accessors at the end of this class.
	 */
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Returns a fresh one-element list, so callers may change it without touching this index; the
	 * element is null if init has not run.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Must run before indexFile, because indexEntry passes the session, instance and version
	 * numbers stored here to each entry.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamFileExt, String streamFileName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
        this.streamExt = streamFileExt;
        this.streamName = streamFileName;
        
		this.httpStreamerSession = httpSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;

		WMSProperties props = appContext.getProperties();
		WMSProperties props2 = appInstance.getProperties();
		
		// Application-context properties are read first and application-instance properties
		// second. So an instance value overrides a context value, and each lookup falls back to
		// the value held before it (2 and 1 at start).
		smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.copyValueOf(1682/241, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.copyValueOf(109+103, ""), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = props2.getPropertyInt(Base64.valueOf("", 5*11), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props2.getPropertyInt(FileChunk.copyValueOf(80+108, ""), smoothStreamingMediaMinorVersion);
		
		// Used only as a label in the PlayReady log line written by setPlayReadyKeyInfo.
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamFileName;
		
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamFileName);
		
    	// A blank key info is made when none is configured so the module hook below still gets an
    	// object it can fill in; httpSession must be a HTTPStreamerSessionSmoothStreamer or the
    	// cast throws.
    	if (playReadyKeyInfo == null)
    		playReadyKeyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession, playReadyKeyInfo);
        // Key info that the hook left incomplete is dropped, so this file is then served without
        // PlayReady encryptors.
        if (!playReadyKeyInfo.isComplete())
        	playReadyKeyInfo = null;

		setPlayReadyKeyInfo(playReadyKeyInfo);
	}

	/**
	 * Audio and video get separate encryptors, each initialised from the same key info, so their
	 * state is kept apart per track type.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		
		if (playReadyKeyInfo != null)
		{
			this.playReadyEncryptorAudio = new PlayReadyEncryptor();
			this.playReadyEncryptorAudio.init(playReadyKeyInfo);
			this.playReadyEncryptorVideo = new PlayReadyEncryptor();
			this.playReadyEncryptorVideo.init(playReadyKeyInfo);
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(1054/173, "")+contextStr+Base64.valueOf("", 1283/230)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.copyValueOf(-18, "")+playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Each registration is added to the map and to videoOrder; only the first registration becomes
	 * primary. Reusing a key replaces the map value but adds a second videoOrder element.
	 */
	protected void addVideoEntry(String bitrateStr, HTTPStreamerSmoothStreamerIndexEntry smoothStreamingIndexEntry)
	{
		videoEntries.put(bitrateStr, smoothStreamingIndexEntry);
		smoothStreamingIndexEntry.setStreamerIndex(this);
		smoothStreamingIndexEntry.setVideo(true);
		videoOrder.add(bitrateStr);
		if (primaryVideo == null)
			primaryVideo = bitrateStr;
	}

	/**
	 * Audio keeps no order list; the first key registered stays primary and is the only audio
	 * entry indexFile keeps.
	 */
	protected void addAudioEntry(String bitrateStr, HTTPStreamerSmoothStreamerIndexEntry smoothStreamingIndexEntry)
	{
		audioEntries.put(bitrateStr, smoothStreamingIndexEntry);
		smoothStreamingIndexEntry.setStreamerIndex(this);
		smoothStreamingIndexEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = bitrateStr;
	}
	
	/**
	 * Opens every video entry, drops the ones that no longer report video, and keeps only the
	 * primary audio entry. Both maps are then rebuilt keyed by bitrate, the primary keys are reset
	 * to the first surviving entries, and the entries are numbered. With no entries at all it
	 * returns at once and nothing is opened.
	 */
	public void indexFile()
	{
		int audioSize = audioEntries.size();
		int videoSize = videoEntries.size();
		if (audioSize == 0 && videoSize == 0)
			return;

		// The primary audio entry is fetched now because this.primaryAudio is cleared and
		// re-derived further down.
		HTTPStreamerSmoothStreamerIndexEntry primaryAudio = null;
		if (this.primaryAudio != null)
		{
			primaryAudio = audioEntries.get(this.primaryAudio);	
		}

		// Keys are gathered and removed after the loop, because removing from videoEntries while
		// iterating its keySet would throw ConcurrentModificationException.
		List<String> removeVideo = new ArrayList<String>();

		for (String index : videoEntries.keySet())
    	{
    		HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(index);
    		indexEntry(entry);
    		if (!entry.isVideo())
    		{
    			removeVideo.add(index);
    		}
    	}
    	
    	if (removeVideo.size() > 0)
    	{
        	for (String index : removeVideo)
        	{
        		videoEntries.remove(index);
        	}
        	
        	// The old primary may have been removed, so the first videoOrder key still in the map
        	// becomes primary; if none is left it stays null.
        	primaryVideo = null;
        	for (String index : videoOrder)
        	{
        		if (videoEntries.containsKey(index))
        		{
        			primaryVideo = index;
        			break;
        		}
        	}
    	}
    	
    	boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
    	if (primaryAudio != null)
    	{
    		// A new map replaces audioEntries below, so every audio entry except the primary one
    		// is left out of the index.
    		Map<String,HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
        	HTTPStreamerSmoothStreamerIndexEntry entry = primaryAudio;
			this.primaryAudio = null;
	    	indexEntry(entry);
	    	if (entry.isAudio())
	    	{
    			int entryAudioBitrate = entry.getMediaInfoAudio().getAudioBitrate();
    			// An audio entry reporting a bitrate of zero or less is not put in the new map,
    			// which leaves audioEntries empty and primaryAudio null.
    			if(entryAudioBitrate > 0)
    			{
		    		String entryBitrate = entryAudioBitrate+"";
		    		String bitrateOverride = null;
		    		// The entry's own audio bitrate wins over the playlist bitrate as override. It
		    		// is applied only when the application context asks for SMIL bitrates; e.g.
		    		// reported 127998 with entry bitrate 128000 gives the key "128000".
		    		if(entry.getEntryBitrateAudio() > 0)
		    		{
			    		bitrateOverride = entry.getEntryBitrateAudio()+"";
		    		}
		    		else if(entry.getPlaylistBitrate() != null)
		    		{
			    		bitrateOverride = entry.getPlaylistBitrate();
		    		}
		    		if(smoothStreamingUseSMILBitrates)
		    		{
		    			if(bitrateOverride != null)
		    				entryBitrate = bitrateOverride;
		    		}
		    		audioEntries.put(entryBitrate,entry);
		    		if(this.primaryAudio == null)
		    			this.primaryAudio = entryBitrate;
    			}
	    	}
	    	this.audioEntries = audioEntries;
    	}

		Map<String,HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
    	// Walking videoOrder rather than the map keeps registration order for choosing the
    	// primary. Entries removed above come back null and are skipped, as are entries with a
    	// video bitrate of zero or less.
    	for (String index : videoOrder)
    	{
    		HTTPStreamerSmoothStreamerIndexEntry entry = this.videoEntries.get(index);
    		if (entry == null)
    			continue;
			
			int entryVideoBitrate = entry.getMediaInfoVideo().getVideoBitrate();
			if(entryVideoBitrate <= 0)
			{
				continue;
			}
    		
    		String entryBitrate = entryVideoBitrate+"";
    		String bitrateOverride = null;
    		if(entry.getEntryBitrateVideo() > 0)
    		{
	    		bitrateOverride = entry.getEntryBitrateVideo()+"";
    		}
    		else if(entry.getPlaylistBitrate() != null)
    		{
	    		bitrateOverride = entry.getPlaylistBitrate();
    		}
    		
    		if(smoothStreamingUseSMILBitrates)
    		{
    			if(bitrateOverride != null)
    				entryBitrate = bitrateOverride;
    		}
    		// Two entries that end up with the same bitrate text share one key: the later one
    		// replaces the earlier in the map, while primaryVideo keeps that key from its first
    		// use.
    		videoEntries.put(entryBitrate,entry);
    		if(primaryVideo == null)
    			primaryVideo = entryBitrate;
    	}
    	this.videoEntries = videoEntries;
    	
		assignEntryIndexes();
	}

	/**
	 * Numbers the video entries and then the audio entries from 0 in HashMap key order, which is
	 * not bitrate order.
	 */
	private final void assignEntryIndexes()
	{
		List<SmoothStreamerIndexBaseFrag> audioFrags = null;
		
		int videoindex = 0;
		for(String index : videoEntries.keySet())
		{
    		HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(index);
    		entry.setIndex(videoindex);
    		videoindex++;
		}

		int audioindex = 0;
		for(String index : audioEntries.keySet())
		{
    		HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(index);
    		entry.setIndex(audioindex);
    		audioindex++;
		}
	}
	
	/**
	 * Opens the entry with this index's session, instance and version numbers; the result tells
	 * whether the entry stayed open, though indexFile reads isVideo and isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}
	
	/**
	 * A set is used so an entry present in both maps is listed once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}
	
	/**
	 * Each close is wrapped so that an exception from one entry does not stop the rest being
	 * closed. Clearing the set only empties this local copy, not the maps.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = entries.iterator();
		while(it.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = it.next();
			try
			{
				entry.close();
			}
			catch(Exception e)
			{
			}
		}
		entries.clear();
	}
	
	public void open()
	{
		
	}

	/**
	 * Builds the playlist text: a header with the version numbers and overall duration, then an
	 * audio section, a video section and a protection section, each only when present. Expects
	 * indexFile to have run so primaryVideo and primaryAudio are keys of their maps whenever those
	 * maps are non-empty.
	 */
	public String getPlaylistStr()
	{
		StringBuffer psb = new StringBuffer();
		psb.append(FileChunk.copyValueOf(825/229, ""));
        long fileDuration = 0;
        
        HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
        HTTPStreamerSmoothStreamerIndexEntry primaryVideoEntry = null;
        SmoothStreamingMediaInfoVideo primaryVideoMediaInfo = null;
        SmoothStreamingMediaInfoAudio primaryAudioMediaInfo = null;
        PlayReadyMediaInfo playReadyMediaInfo = null;
        long trackDuration = 0;
		if (videoEntries.size() > 0)
		{
	        primaryVideoEntry = videoEntries.get(primaryVideo);
			if (primaryVideoEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = primaryVideoEntry.getPlayReadyMediaInfo();
			primaryVideoMediaInfo = primaryVideoEntry.getMediaInfoVideo();

	         // With no play start or duration, the track duration comes from media info. Otherwise
	         // it spans the first fragment's timecode to the last fragment's end, e.g. 10000000 to
	         // 50000000 gives 40000000; a negative end uses the track duration instead.
	         trackDuration = primaryVideoMediaInfo.getVideoTrackDuration();
	        if (primaryVideoEntry.getPlayStart() > 0 || primaryVideoEntry.getPlayDuration() > 0)
	        {
                List<SmoothStreamerIndexBaseFrag> videoFrags = primaryVideoEntry.getVideoFrags();
                if (videoFrags.size() > 0)
                {
                	SmoothStreamerIndexBaseFrag frag1 = videoFrags.get(0);
                	SmoothStreamerIndexBaseFrag frag2 = videoFrags.get(videoFrags.size()-1);
                	long frag1tc = frag1.timecode;
                	long frag2tc = frag2.endTimecode < 0 ? trackDuration : frag2.endTimecode;
                	trackDuration = frag2tc - frag1tc;
                }
	        }

	        // fileDuration ends as the longer of the primary video and primary audio durations.
	        if (trackDuration > fileDuration)
        		fileDuration = trackDuration;
		}
		if (audioEntries.size() > 0)
		{
			primaryAudioEntry = audioEntries.get(primaryAudio);
			// When both primary entries carry PlayReady media info, the audio one is assigned last
			// and is the one written out.
			if (primaryAudioEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = primaryAudioEntry.getPlayReadyMediaInfo();
			primaryAudioMediaInfo = primaryAudioEntry.getMediaInfoAudio();

	         trackDuration = primaryAudioMediaInfo.getAudioTrackDuration();
	        if (primaryAudioEntry.getPlayStart() > 0 || primaryAudioEntry.getPlayDuration() > 0)
	        {
                List<SmoothStreamerIndexBaseFrag> audioFrags = primaryAudioEntry.getAudioFrags();
                if (audioFrags.size() > 0)
                {
                	SmoothStreamerIndexBaseFrag frag1 = audioFrags.get(0);
                	SmoothStreamerIndexBaseFrag frag2 = audioFrags.get(audioFrags.size()-1);
                	long frag1tc = frag1.timecode;
                	long frag2tc = frag2.endTimecode < 0 ? trackDuration : frag2.endTimecode;
                	trackDuration = frag2tc - frag1tc;
                }
	        }
	        if (trackDuration > fileDuration)
        		fileDuration = trackDuration;
		}
		psb.append(Base64.valueOf("", 4558/712)+smoothStreamingMediaMajorVersion+FileChunk.copyValueOf(62, "")+smoothStreamingMediaMinorVersion+FileChunk.copyValueOf(600/189, "")+fileDuration+Base64.valueOf("", 27*39)+"\n");

        if (primaryAudioEntry != null)
        {
			String formatStr = "";
            long playStart = primaryAudioEntry.getPlayStart();
            long playDuration = primaryAudioEntry.getPlayDuration();

            // The separator is added only when both a start and a duration are present; with
            // neither, a fixed default time string is used.
            if (playStart > 0)
            {
            	if (formatStr.length() > 0)
            		formatStr+=Base64.valueOf("", 47);
            	formatStr+=FileChunk.copyValueOf(-38-24, "")+playStart;
            }
            if (playDuration > 0)
            {
            	if (formatStr.length() > 0)
            		formatStr+=FileChunk.copyValueOf(18 - -58, "");
            	formatStr+=FileChunk.copyValueOf(1321/205, "")+playDuration;
            }
            String timeStr = "";
            if (formatStr.length() > 0)
            	timeStr = FileChunk.copyValueOf(15*21, "")+formatStr;
            else
            	timeStr = Base64.valueOf("", 1339/244);
            
        	// Major version 2 and above writes the audio track count and per-track fields such as
        	// sampling rate and channels; older versions write a shorter form.
        	if (smoothStreamingMediaMajorVersion >= 2)
        		psb.append(FileChunk.copyValueOf(61*35, "")+primaryAudioEntry.getAudioFrags().size()+FileChunk.copyValueOf(27-9, "")+audioEntries.size()+FileChunk.copyValueOf(31*7, "")+FileChunk.copyValueOf(63*11, "")+Base64.valueOf("", 19-25)+timeStr+FileChunk.copyValueOf(53*23, "")+"\n");
        	else
        		psb.append(FileChunk.copyValueOf(55*9, "")+primaryAudioEntry.getAudioFrags().size()+Base64.valueOf("", -35+54)+Base64.valueOf("", 78-77)+Base64.valueOf("", 1338/212)+timeStr+FileChunk.copyValueOf(45*33, "")+"\n");

        	for (String index : audioEntries.keySet())
        	{
        		HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(index);
        		SmoothStreamingMediaInfoAudio mInfoAudio = entry.getMediaInfoAudio();
    			String fourccStr = index;
    			String csdStr = "";
            	if (mInfoAudio.getAudioWaveFormatEx() != null)
            	{
            		String fieldName = FileChunk.copyValueOf(233/73, "");
            		if (smoothStreamingMediaMajorVersion >= 2)
            			fieldName = FileChunk.copyValueOf(347/92, "");
            		csdStr = " "+fieldName+FileChunk.copyValueOf(72+11, "")+BufferUtils.encodeHexString(mInfoAudio.getAudioWaveFormatEx())+"";
            	}
            	if (smoothStreamingMediaMajorVersion >= 2)
            	{
            		String fourcc = mInfoAudio.getAudioFourCC();
            		psb.append(FileChunk.copyValueOf(21*47, "")+fourccStr+Base64.valueOf("", 30+42)+fourcc+Base64.valueOf("", 52-10)+mInfoAudio.getAudioSamplingRate()+Base64.valueOf("", 6+114)+mInfoAudio.getAudioChannels()+FileChunk.copyValueOf(29*17, "")+mInfoAudio.getAudioBitsPerSample()+FileChunk.copyValueOf(29 - -42, "")+mInfoAudio.getAudioPacketSize()+Base64.valueOf("", 7*21)+mInfoAudio.getAudioTag()+""+csdStr+Base64.valueOf("", 103)+"\n");
            	}
            	else
            	{
            		psb.append(Base64.valueOf("", 91+5)+fourccStr+""+csdStr+FileChunk.copyValueOf(60+36, "")+"\n");
            	}
        	}

        	List<SmoothStreamerIndexBaseFrag> audioFrags = primaryAudioEntry.getAudioFrags();
        	int audioFragsCnt = audioFrags.size();
        	long tc = 0;
        	long duration = 0;
            // Each fragment's duration is the gap to the next fragment's timecode. The last one
            // runs to its end timecode, or to the track duration when that is not positive, and is
            // clamped at 0. E.g. timecodes 0, 20000000, 40000000 with last end 55000000 give
            // 20000000, 20000000 and 15000000.
            if (audioFragsCnt > 0)
            	tc = audioFrags.get(0).timecode;
        	for(int c=0; c<audioFragsCnt; c++)
        	{
                duration = 0;
        		if (c < audioFragsCnt-1)
        		{
                	SmoothStreamerIndexBaseFrag frag2 = audioFrags.get(c+1);
                	duration = frag2.timecode-tc;
                	tc = frag2.timecode;
        		}
        		else
        		{
                	SmoothStreamerIndexBaseFrag frag2 = audioFrags.get(c);
                	if (frag2.endTimecode > 0)
                		duration = frag2.endTimecode-tc;
                	else
                		duration = primaryAudioMediaInfo.getAudioTrackDuration()-tc;
                	if (duration < 0)
                		duration = 0;
        		}
        		psb.append(FileChunk.copyValueOf(13*39, "")+duration+Base64.valueOf("", -21-16)+"\n");
        	}
    		psb.append(FileChunk.copyValueOf(41+36, ""));
        }
        
        if (primaryVideoEntry != null)
        {
        	int maxWidth = 0;
        	int maxHeight = 0;
        	int maxPixels = 0;
        	int maxDisplayWidth = 0;
        	int maxDisplayHeight = 0;
        	
        	// The largest picture by width times height sets the advertised maximum size; e.g.
        	// 1280x720 (921600 pixels) beats 640x360, and on equal pixel counts the first seen is
        	// kept.
        	for (String index : videoEntries.keySet())
        	{
        		HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(index);
        		SmoothStreamingMediaInfoVideo entryVideoMInfo = entry.getMediaInfoVideo();
        		int pixels = entryVideoMInfo.getVideoWidth() * entryVideoMInfo.getVideoHeight();
        		if (pixels > maxPixels)
        		{
        			maxPixels = pixels;
        			maxWidth = entryVideoMInfo.getVideoWidth();
        			maxHeight = entryVideoMInfo.getVideoHeight();
        			maxDisplayWidth = entryVideoMInfo.getDisplayWidth();
        			maxDisplayHeight = entryVideoMInfo.getDisplayHeight();
        		}
        	}
        	long playStart = primaryVideoEntry.getPlayStart();
            long playDuration = primaryVideoEntry.getPlayDuration();
        	String formatStr = "";
            if (playStart > 0)
            {
            	if (formatStr.length() > 0)
            		formatStr+=Base64.valueOf("", 3*15);
            	formatStr+=Base64.valueOf("", 9*15)+playStart;
            }
            if (playDuration > 0)
            {
            	if (formatStr.length() > 0)
            		formatStr+=Base64.valueOf("", 35*21);
            	formatStr+=FileChunk.copyValueOf(13+104, "")+playDuration;
            }
            String timeStr = "";
            if (formatStr.length() > 0)
            	timeStr = Base64.valueOf("", 43*39)+formatStr;
            else
            	timeStr = FileChunk.copyValueOf(1151/225, "");
            
    		if (smoothStreamingMediaMajorVersion >= 2)
    			psb.append(FileChunk.copyValueOf(-54-22, "")+primaryVideoEntry.getVideoFrags().size()+FileChunk.copyValueOf(35+94, "")+videoEntries.size()+Base64.valueOf("", 16+88)+maxWidth+Base64.valueOf("", 338/92)+maxHeight+FileChunk.copyValueOf(45*29, "")+maxDisplayWidth+FileChunk.copyValueOf(780/125, "")+maxDisplayHeight+Base64.valueOf("", 604/105)+FileChunk.copyValueOf(61*55, "")+Base64.valueOf("", 19*29)+timeStr+FileChunk.copyValueOf(240/56, "")+"\n");
    		else
            	psb.append(Base64.valueOf("", -46 - -32)+primaryVideoMediaInfo.getVideoFourCC()+FileChunk.copyValueOf(58-37, "")+primaryVideoEntry.getVideoFrags().size()+Base64.valueOf("", 56 - -62)+Base64.valueOf("", 1047/251)+FileChunk.copyValueOf(101-9, "")+timeStr+Base64.valueOf("", -8 - -58)+"\n");
    		

    		// Counted in the same keySet order assignEntryIndexes used, so while the map is
    		// unchanged these numbers match the indexes stored on the entries.
    		int entryIndex = 0;
        	for(String index : videoEntries.keySet())
        	{
        		HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(index);
        		SmoothStreamingMediaInfoVideo mInfoVideo = entry.getMediaInfoVideo();
    			String fourccStr = index;
    			String csdStr = "";
            	// Codec private data is written as hex when present; without it the track line
            	// carries no such field.
            	if (mInfoVideo.getVideoCodecPrivateData() != null)
            	{
            		csdStr = FileChunk.copyValueOf(47*5, "")+BufferUtils.encodeHexString(mInfoVideo.getVideoCodecPrivateData())+"";
            	}
        		if (smoothStreamingMediaMajorVersion >= 2)
        			psb.append(FileChunk.copyValueOf(-43 - -8, "")+entryIndex+FileChunk.copyValueOf(43*55, "")+fourccStr+FileChunk.copyValueOf(3*21, "")+mInfoVideo.getVideoFourCC()+Base64.valueOf("", 54 - -42)+mInfoVideo.getVideoWidth()+FileChunk.copyValueOf(19*33, "")+mInfoVideo.getVideoHeight()+""+csdStr+FileChunk.copyValueOf(66-7, "")+"\n");
        		else
        			psb.append(FileChunk.copyValueOf(12+63, "")+fourccStr+Base64.valueOf("", 45*39)+primaryVideoMediaInfo.getVideoFourCC()+Base64.valueOf("", 547/108)+mInfoVideo.getVideoWidth()+FileChunk.copyValueOf(-65 - -62, "")+mInfoVideo.getVideoHeight()+""+csdStr+Base64.valueOf("", 563/88)+"\n");
        		entryIndex++;
        	}

        	// Same per-fragment duration rule as the audio list, using the video track duration
        	// for an open-ended last fragment.
        	List<SmoothStreamerIndexBaseFrag> videoFrags = primaryVideoEntry.getVideoFrags();
        	int videoFragsCnt = videoFrags.size();
        	long tc = 0;
        	long duration = 0;
            if (videoFragsCnt > 0)
            	tc = videoFrags.get(0).timecode;
        	for(int c=0; c<videoFragsCnt; c++)
        	{
                duration = 0;
        		if (c < videoFragsCnt-1)
        		{
                	SmoothStreamerIndexBaseFrag frag2 = videoFrags.get(c+1);
                	duration = frag2.timecode-tc;
                	tc = frag2.timecode;
        		}
        		else
        		{
                	SmoothStreamerIndexBaseFrag frag2 = videoFrags.get(c);
                	if (frag2.endTimecode > 0)
                		duration = frag2.endTimecode-tc;
                	else
                		duration = primaryVideoMediaInfo.getVideoTrackDuration()-tc;
                	if (duration < 0)
                		duration = 0;
        		}
        		psb.append(FileChunk.copyValueOf(42 - -38, "")+duration+FileChunk.copyValueOf(1003/248, "")+"\n");
        	}

        	psb.append(FileChunk.copyValueOf(61*49, ""));
        }
        // Entry-level PlayReady media info takes precedence; otherwise the protection header from
        // this index's key info is written, and with neither there is no protection section.
        if (playReadyMediaInfo != null)
        {
    		String systemIdStr = "";
        	String systemIdAsString = playReadyMediaInfo.getSystemIdAsString();
        	if (systemIdAsString != null)
        		systemIdStr = Base64.valueOf("", 68+92)+systemIdAsString+"";
    		String dataStr = "";
        	byte[] datab = playReadyMediaInfo.getExtraData();
        	if (datab != null)
        		dataStr = Base64.encodeBytes(datab, 8);
        	
        	psb.append(Base64.valueOf("", 37*35));
    		psb.append(Base64.valueOf("", 531/96)+systemIdStr+""+dataStr+Base64.valueOf("", 1540/232)+"\n");
    		psb.append(Base64.valueOf("", 669/193));
        }
        else if (playReadyKeyInfo != null)
        {
    		String dataStr = "";
        	byte[] datab = playReadyKeyInfo.getProtectionHeaderBytes();
        	if (datab != null)
        		dataStr = Base64.encodeBytes(datab, 8);
        	
	    	psb.append(FileChunk.copyValueOf(368/95, ""));
        	psb.append(FileChunk.copyValueOf(680/166, "")+dataStr+FileChunk.copyValueOf(53*29, "")+"\n");
        	psb.append(FileChunk.copyValueOf(29-43, ""));
        }
        psb.append(FileChunk.copyValueOf(25-51, ""));
		return psb.toString();
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String value)
	{
		titleStr = value;
	}

	
	/**
	 * The track index is matched as decimal text against the map keys, and types other than 8 and
	 * 9 give null. The instanceof test also yields null when the entry is missing or returns no
	 * fragment list.
	 */
	public RTPPacketFragmentList getFragment(int streamType, int trackIndex, long timeCode, boolean debug)
	{
		Object obj = null;
		HTTPStreamerSmoothStreamerIndexEntry item = null;

		// stream type 8 is audio, 9 is video
		if (streamType == 8)
		{
			item = audioEntries.get(trackIndex+"");
			if (item != null)
			{
				obj = item.getAudioFragment(timeCode, debug);
			}
		}
		else if (streamType == 9)
		{
			item = videoEntries.get(trackIndex+"");
			if (item != null)
			{
				obj = item.getVideoFragment(timeCode, debug);
			}
		}
		

		RTPPacketFragmentList fragData = null;
		
		if (obj instanceof RTPPacketFragmentList)
		{
			fragData = (RTPPacketFragmentList)obj;
		}

		return fragData;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	/**
	 * Only stored here; this class never reads it beyond the getter.
	 */
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

}
