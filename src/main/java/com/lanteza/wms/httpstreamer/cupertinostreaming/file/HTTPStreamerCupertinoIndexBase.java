/*
 * Builds a segment playlist from an ordered list of index items and serves single chunks from that
 * same list. Subclasses supply fillChunk, which fills a chunk for one index item; getChunk maps a
 * chunk filename to a 1-based position in items. The argument-taking init stores session and
 * stream details and reads the two playlist path flags from properties. The no-argument init reads
 * the target chunk duration once, before the first playlist is built. Codec and resolution strings
 * come from the shared codec info objects, whose codec ids the argument-taking init sets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex 
{
	/**
	 * Ordered index items. Position i is chunk number i+1, both in getChunk and in the chunk count
	 * written by getPlaylistStr.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem>	items						= new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String								titleStr					= "";
	protected CupertinoEncInfo						encInfo						= null;
	protected IHTTPStreamerApplicationContext 		appContext 					= null;
	protected IApplicationInstance 					appInstance 				= null;
	protected String 								streamExt 					= null;
	protected String 								streamName 					= null;
	protected IMediaStream 							stream 						= null;
	protected IHTTPStreamerSession 					httpStreamerSession 		= null;
	/**
	 * Target chunk duration. It is divided by 1000 for the playlist header, so the default 10000
	 * gives 10. The no-argument init can override it from properties.
	 */
	protected int									chunkDurationTarget			= 10000;
	/**
	 * Stays true until the no-argument init has read its properties, so that read happens at most
	 * once per index.
	 */
	protected boolean								init						= true;
	/**
	 * Chooses between two chunk path templates in getPlaylistStr.
	 */
	protected boolean								relativePlaylistItems		= true;
	protected boolean								relativePlaylistPlaylists	= true;
	/**
	 * Used for the chunk file extension unless getPlaylistStr is asked for audio only.
	 */
	protected int									streamMode					= 1;
	protected int									audioBitrate				= -1;
	protected int									audioCodec					= 10;
	protected int									videoBitrate				= -1;
	protected double 								duration 					= 0.0;
	protected WMSProperties							properties					= new WMSProperties();
	protected long 									playStart					= 0;
	protected long 									playDuration 				= -1;
	protected MediaCodecInfoVideo					codecInfoVideo				= new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio					codecInfoAudio				= new MediaCodecInfoAudio();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String extension, String streamExt, String streamName, long startTime, long duration) {
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = startTime;
		this.playDuration = duration;
		
		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);
		
		WMSProperties props = appContext.getProperties();
		WMSProperties instProps = appInstance.getProperties();

		// Each lookup passes the current value as its default, so a later key or source wins when
		// present. Application context properties are read first and application instance
		// properties second; if nothing is set, the field default true holds.
		relativePlaylistItems = props.getPropertyBoolean(Base64.valueOf("", 30 - 59),relativePlaylistItems);
		relativePlaylistItems = instProps.getPropertyBoolean(Base64.valueOf("", 51 + 37),relativePlaylistItems);

		relativePlaylistItems = props.getPropertyBoolean(FileChunk.copyValueOf(-47 - -20, ""),relativePlaylistItems);
		relativePlaylistItems = instProps.getPropertyBoolean(FileChunk.copyValueOf(51 * 17, ""),relativePlaylistItems);

		// Same layered lookup as above, applied to the playlist-of-playlists flag.
		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.copyValueOf(119 - 20, ""),relativePlaylistPlaylists);
		relativePlaylistPlaylists = instProps.getPropertyBoolean(FileChunk.copyValueOf(497 / 95, ""),relativePlaylistPlaylists);

		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.valueOf("", 39 * 25),relativePlaylistPlaylists);
		relativePlaylistPlaylists = instProps.getPropertyBoolean(Base64.valueOf("", -16 - 55),relativePlaylistPlaylists);

	}

	/**
	 * Returns null when alias resolution yields null. Otherwise it strips the extension through
	 * decodeStreamExtension and keeps only the name part.
	 */
	protected String adjustStreamName(String streamName)
	{
		String outName = "";
		String delimiter = FileChunk.copyValueOf(-27 - 47, "");
		
		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// throws ClassCastException here.
		outName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if(outName != null)
		{
			String[] nameParts = ModuleUtils.decodeStreamExtension(outName, delimiter);
			
			outName = nameParts[0];
			String streamExt = nameParts[1];
			
			// When the name lacks the delimiter tested here and the separator search finds a
			// position, only the text before that position is kept.
			boolean hasPlaylistDelimitter = (outName.indexOf(FileChunk.copyValueOf(485 / 88, ""))>=0); 
			int queryIndex = outName.indexOf("");
			if (hasPlaylistDelimitter == false && queryIndex>=0)
			{
				streamName = outName.substring(queryIndex+1);
				outName = outName.substring(0, queryIndex);
			}
		}

		return outName;
	}
	
	@Override
	public void close() {

	}

	@Override
	public void open() {

	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw() {
		// Returns the name as stored by init, in a new single-element list, with no alias
		// resolution.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(this.streamName);
		return streamNames;
	}

	@Override
	public List<String> getStreamNames() {
		List<String> streamNames = new ArrayList<String>();
		// The list is empty when alias resolution fails, rather than holding a null.
		String streamName = adjustStreamName(this.streamName);
		if(streamName!=null) streamNames.add(streamName);
		return streamNames;
	}

	@Override
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		// Chunk numbers are 1-based, so chunk 3 reads items.get(2). Zero, negative or out-of-range
		// numbers return null without calling fillChunk.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		
		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = null;
			if (chunkIndex-1 < items.size())
				indexItem = items.get(chunkIndex-1);
			
			if (indexItem != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(indexItem, chunk, audioOnly);
			}
		}
		
		return chunk;
	}
	
	public void init()
	{
		// Reads context properties first and then the instance's HTTP streamer properties, two
		// keys each. Each lookup defaults to the previous value, so the last key found wins.
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties appInstProps = appContext.getAppInstance().getHTTPStreamerProperties();
	
			chunkDurationTarget = props.getPropertyInt(Base64.valueOf("", 25 * 55), chunkDurationTarget);
			chunkDurationTarget = appInstProps.getPropertyInt(Base64.valueOf("", 41 + 120), chunkDurationTarget);
	
			chunkDurationTarget = props.getPropertyInt(Base64.valueOf("", 35 + 10), chunkDurationTarget);
			chunkDurationTarget = appInstProps.getPropertyInt(Base64.valueOf("", 24 + 95), chunkDurationTarget);
			
			init = false;
		}
	}
	
	public String getPlaylistStr(boolean audioOnly)
	{
		init();
		
		StringBuffer sb = new StringBuffer();
		
		long totalChunkDur = 0;
		long chunkCount = 0;
		// The integer division truncates before Math.round sees the value, so 10500 yields 10, not
		// 11.
		String chunkDurStr = (Math.round(chunkDurationTarget / 1000)) + "";
		
		// cupertino playlist header
		sb.append(FileChunk.copyValueOf(14 + 99, ""));
		sb.append(Base64.valueOf("", 414 / 77) + chunkDurStr + "\n");
		sb.append(FileChunk.copyValueOf(337 / 92, ""));
		
		// cupertino playlist items
		String lastEncUrl = "";
		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
		
		// The running total starts at the first item's start timecode, so the first chunk's
		// duration is measured from there rather than from zero.
		if (items.size() > 0)
			totalChunkDur = items.get(0).getStartTimecode();
		
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = it.next();

			CupertinoEncInfo ei = item.getEncInfo();
			// A key line is written only for items with encryption info and a non-empty URL that
			// differs from the last URL written. A run of consecutive items sharing one key
			// therefore gets a single line.
			if (ei != null)
			{
				// optionally write the key line if it changes
				String  encUrl = ei.getEncUrl();
				if (encUrl == null)
					encUrl = "";
					
				// add key entry to the playlist if this key is different from the last chunk
				if (encUrl.length() > 0)
				{
					if (lastEncUrl.equals(encUrl) == false)
					{	
						lastEncUrl = encUrl;
						String encStr = FileChunk.copyValueOf(57 - 28, "");
						encStr = encStr.replace("", Base64.valueOf("", -19 - -23));
						String keyQueryStr = "";
						if (encUrl.indexOf("") >= 0)
							keyQueryStr = "";
						// The template placeholder is replaced with the key URL plus a fixed
						// suffix.
						encStr = encStr.replace(FileChunk.copyValueOf(52 + 30, ""), encUrl + keyQueryStr + Base64.valueOf("", 83 - 32));
						sb.append(encStr + "\n");							
					}
				}
			}
			
			// write the chunk line
			int chunkDur = (int) Math.round((item.getStopTimecode() - totalChunkDur) / (double)1000);
			if (chunkDur <= 0)
				chunkDur = 1;
					
			totalChunkDur += (chunkDur * (long)1000);
			chunkCount ++;
			
			String chunkPath = relativePlaylistItems ? Base64.valueOf("", 3 * 15) : Base64.valueOf("", 99 - 31);
			
			int streamMode = this.streamMode;
			// In audio-only output, mode 2 is used when audioCodec is 2 and mode 3 otherwise; this
			// only changes the file extension.
			if (audioOnly)
				streamMode = (audioCodec == 2) ? 2 : 3;
			
			sb.append(Base64.valueOf("", 46 - -17)+chunkDur+"" + titleStr +"\n");
			// The path template's extension placeholder is filled from the chosen stream mode
			// through streamModeToFileExtension.
			sb.append(chunkPath.replace(Base64.valueOf("", 556 / 96), "".replace(Base64.valueOf("", -40 - 9), chunkCount+"")).replace(Base64.valueOf("", 21 - 8), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode))+"\n");
		}
		
		// The closing line is appended even when items is empty, giving just the header and the
		// closing line.
		sb.append(Base64.valueOf("", 47 - -10));
		
		return sb.toString();
	}

	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item) {
		// Returns the zero-based position, so the matching chunk number for getChunk is this value
		// plus one.
		items.add(item);
		return items.size()-1;
	}

	@Override
	public int getIndexCount() {
		return items.size();
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index) {
		// Only the upper bound is checked: an index at or past the size returns null, so callers
		// must pass a non-negative index.
		if(index < items.size())
			return items.get(index);
		else
			return null;
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	@Override
	public boolean isDoEncryption()
	{
		// Reflects only the index-level info; key lines in the playlist use each item's own
		// encryption info instead.
		return encInfo != null;
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	@Override
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	@Override
	public String getStreamName() {
		return streamName;
	}
	
	@Override
	public int getStreamMode() {
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate() {
		return audioBitrate;
	}
	
	/**
	 * Always returns 0 in this base class, whatever audioOnly is.
	 */
	public int getID3Bitrate(boolean audioOnly) {
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrate() {
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	@Override
	public int getAudioCodec() {
		return audioCodec;
	}
	
	@Override
	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}
	
	@Override
	public ID3Frames getID3FramesHeader() {
		// All four ID3 getters return null in this base class.
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooter() {
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio() {
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio() {
		return null;
	}
	
	@Override
	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;	
	}
	
	@Override
	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}
	
	@Override
	public String getCodecsStr() {
		
		String audioStr = buildAudioCodecStr(codecInfoAudio);
		String videoStr = buildVideoCodecStr(codecInfoVideo);
		
		String codecsStr = null;
		
		// Joins the video and audio strings with a separator when both exist. Otherwise it returns
		// whichever one exists, or null when neither does.
		if(videoStr!=null && audioStr!=null)
			codecsStr = videoStr+FileChunk.copyValueOf(123 + 76, "")+audioStr;
		else if(videoStr!=null)
			codecsStr = videoStr;
		else if(audioStr!=null)
			codecsStr = audioStr;
			
		return codecsStr;
	}

	@Override
	public String getCodecsAudioStr() {
		String audioStr = buildAudioCodecStr(codecInfoAudio);
		return audioStr;
	}

	@Override
	public String getResolutionStr() {
		return formatResolution(codecInfoVideo);
	}
	
	private final String buildAudioCodecStr(MediaCodecInfoAudio codecInfo)
	{
		String str=null;

		if(codecInfo!=null)
		{
			// Codec 10 yields a string only when the audio object type is positive. Codec 2 always
			// yields one with the object type appended, and any other id yields null.
			switch(codecInfo.getCodecId())
			{
				case 10:
					
					if(codecInfo.getAudioObjectType()>0)
						str = Base64.valueOf("", 15 * 27)+codecInfo.getAudioObjectType();
				
					break;
				case 2:
					
					str = Base64.valueOf("", -50 - 32)+codecInfo.getAudioObjectType();
					
					break;
			}
		}
		return str;	
	}
	
	private final String buildVideoCodecStr(MediaCodecInfoVideo codecInfo)
	{
		
		String str=null;
		
		if(codecInfo!=null)
		{
			switch(codecInfo.getCodecId())
			{
				case 7:
					
					int level = codecInfo.getVideoLevel();
					int profile = codecInfo.getVideoProfile();
				
					// Both level and profile must be positive. Profile is appended before level,
					// and any codec id other than 7 gives null.
					if(level>0 && profile>0)
						str = FileChunk.copyValueOf(-3 - 25, "")+profile+""+level;
				
					break;
			}
		}
		return str;
	
	}

	private final String formatResolution(MediaCodecInfoVideo codecInfo)
	{
		String str = null;
		
		if(codecInfo!=null)
		{
			int width = codecInfo.getDisplayWidth();
			int height = codecInfo.getDisplayHeight();
			
			// Returns null unless both display dimensions are positive; width is written first.
			if(width>0 && height>0)
				str = width+""+height;
		}
		return str;
	}
	
	/**
	 * Not set by init; it changes only through setDuration.
	 */
	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public long getPlayStart() {
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration() {
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

}
