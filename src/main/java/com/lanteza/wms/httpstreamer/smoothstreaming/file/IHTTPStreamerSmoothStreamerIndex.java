/*
 * Methods an on-demand index exposes. init receives the session, context, file name, extension and
 * play window that open then uses. getFragment returns one fragment's data by stream type, track
 * index and time code, and getStreamNames lists the streams the index draws on.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamFileExt, String streamFileName, long playStart, long playDuration);

	public void open();

	public void indexFile();

	public void close();

	public String getPlaylistStr();

	public List<String> getStreamNames();

	public RTPPacketFragmentList getFragment(int streamType, int trackIndex, long timeCode, boolean debug);

	public String getTitleStr();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();
}
