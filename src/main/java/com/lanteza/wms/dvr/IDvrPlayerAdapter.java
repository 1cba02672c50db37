/*
 * Contract that DvrPlayerAdapterBase implements: the debug flag, choosing the stream version to
 * play, whether a store has enough chunks from a start time, and a channel's bitrate from that
 * start.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

/**
 * Turns DVR stores into the playlists and media of one HTTP streaming format.
 */
public interface IDvrPlayerAdapter
{
	public boolean isDebug();

	public void setDebug(boolean debug);

	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, Map<String, String> streamVersions, String streamName);

	public boolean isPlaylistReady(IDvrStreamStore store, long startTime);

	public int calcBitrate(IDvrStreamStore store, int type, long startTime);
}
