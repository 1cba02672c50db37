/*
 * Describes an index over one stream: init supplies the application context, session, stream name,
 * extension, type and play window; indexFile builds the items; the remaining methods expose items,
 * chunks, encryption data, codec and ID3 details, stream names and the rendered playlist. The same
 * start, duration, name and codec values that init and indexFile set are later read back through
 * the getters, so implementations keep them as per-index state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String streamType, long playStart, long playDuration);

	public void indexFile(IHTTPStreamerSession httpSession);
	
	public void close();
	public void open();
	
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem ixItem);
	public int getIndexCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int ix);
	
	public String getTitleStr();

	public void setTitleStr(String titleStr);
	
	public boolean isDoEncryption();
	
	public String getEncURL();
	
	public CupertinoEncInfo getEncInfo();
	
	/**
	 * useExisting lets the caller ask for a chunk the index may already hold, rather than always a
	 * new one; the chunk is then populated through fillChunk.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkPrefix, boolean useExisting);
	public void fillChunk(IHTTPStreamerCupertinoIndexItem ixItem, LiveStreamPacketizerCupertinoChunk chunk, boolean mediaTypeOverride);
	
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	
	public String getStreamName();
	/**
	 * In the playlist implementation, getStreamNames returns adjusted names with nulls removed,
	 * while getStreamNamesRaw returns the stored names unchanged.
	 */
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	
	public int getStreamMode();
	public void setStreamMode(int v);

	public int getAudioBitrate();
	public void setAudioBitrate(int v);

	public int getVideoBitrate();
	public void setVideoBitrate(int v);
	
	public int getAudioCodec();
	public void setAudioCodec(int v);
	
	/**
	 * The audioOnly flag selects between the audio-only and the combined bitrate for ID3 data,
	 * matching the separate audio header and footer frame getters below.
	 */
	public int getID3Bitrate(boolean audioOnly);
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	
	public String getCodecsStr();
	public String getCodecsAudioStr();
	
	public String getResolutionStr();
	
	public double getDuration();
	public void setDuration(double duration);		
	
	public WMSProperties getProperties();
	
	/**
	 * Implementations may ignore useFullPath; the playlist implementation chooses its URI form
	 * from its own settings.
	 */
	public String getPlaylistStr(boolean useFullPath);
	
	public long getPlayStart();
	public void setPlayStart(long playStart);

	public long getPlayDuration();
	public void setPlayDuration(long playDuration);

}
