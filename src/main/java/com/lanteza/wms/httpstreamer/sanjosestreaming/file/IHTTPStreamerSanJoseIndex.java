/*
 * Defines what a San Jose streaming index must offer: setup with the context, session, stream
 * name, extension and play window; indexFile, open and close for the file lifecycle; chunk
 * retrieval by chunk id and track number; and listings of rendition names and bitrates.
 * bitrateStrToStreamName maps a bitrate key back to a stream name. The play start and duration can
 * be read and changed after setup.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String resourcePath, String streamExt, String streamName, long playStart, long playDuration);

	public void indexFile(IHTTPStreamerSession httpSession);

	public void close();

	public void open();

	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkId, long trackNumber);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public List<String> getStreamNames();

	public List<String> getStreamNamesRaw();

	public List<Long> getBitrates();

	public String getPlaylistStr();

	public byte[] getABSTData(String streamName);

	public String bitrateStrToStreamName(String streamName);

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);
}
