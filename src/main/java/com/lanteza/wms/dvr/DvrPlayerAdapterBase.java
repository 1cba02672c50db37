/*
 * Base for format player adapters: it picks which store version plays, aligns a requested start to
 * a chunk time and judges a store's manifest from that start on. The start time goes through
 * determineDvrStartTime, which clamps it and asks the store for the closest chunk time on its main
 * channel. The aligned time then selects the manifest entries used for the readiness count and the
 * bitrate. Formats without absolute or multibitrate playlists inherit stubs that warn and return
 * null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * What the player adapters of the HTTP streaming formats share: which version of a stream to play,
 * where in a store a playlist starts, whether enough chunks are there, durations and bitrates.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;

	/**
	 * Read on every call of determineStreamVersion and isPlaylistReady; when true, each one logs
	 * its inputs and result at info level.
	 */
	protected boolean debug = false;

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	/**
	 * The version asked for in streamVersions (by stream name) when the manager has that store, else the
	 * manager's default streaming store, else the store the version handler picks for playing.
	 */
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, Map<String, String> streamVersions, String streamName)
	{
		// With no manager there is nothing to look up, so the result is null.
		if (dvrStreamManager == null)
			return null;

		if (streamVersions != null && streamName != null)
		{
			String versionName = streamVersions.get(streamName);
			// A requested version is used only if the manager holds a store of that name;
			// otherwise the lookup falls through to the default store.
			if (versionName != null && dvrStreamManager.getStreamStore(versionName) != null)
				return versionName;
		}

		IDvrStreamStore store = dvrStreamManager.getDefaultStreamingStore();
		// The version handler is asked only when no default streaming store is set; the result
		// stays null if neither yields a store.
		if (store == null && dvrStreamManager.getStreamVersionHandler() != null)
			store = dvrStreamManager.getStreamVersionHandler().determineExistingStoreForPlaying(dvrStreamManager, dvrStreamManager.getStreamBaseName());

		String versionName = store == null ? null : store.getStreamName();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("DvrPlayerAdapterBase.determineStreamVersion[" + dvrStreamManager.getContextStr() + "]: " + streamName + " -> " + versionName);
		return versionName;
	}

	protected int getMainType(IDvrStreamStore store)
	{
		// Stores with video use 9 and the rest use 8; this type picks the manifest channel that
		// chunk times and counts come from.
		return store.hasVideo() ? 9 : 8;
	}

	/**
	 * @return the start time of the store's chunk nearest to the asked time (a negative time asks for the start).
	 */
	protected long determineDvrStartTime(long time, IDvrStreamStore store)
	{
		// A negative request such as -1 becomes 0, so it is matched against the earliest time.
		if (time < 0)
			time = 0;
		// Without a store, the clamped time is returned unaligned.
		if (store == null)
			return time;
		return store.calculateClosestTime(getMainType(store), time);
	}

	/**
	 * @return true when the store holds at least the manager's minimum of chunks from the start time on.
	 */
	public boolean isPlaylistReady(IDvrStreamStore store, long startTime)
	{
		if (store == null || store.getManifest() == null)
			return false;

		// A store with neither channel is never ready.
		if (!store.hasVideo() && !store.hasAudio())
			return false;

		// Without a manager, at least one chunk is required. Example: with a minimum of 3 and 2
		// entries from the aligned start, the result is false until a third chunk arrives.
		int minimumChunks = store.getDvrManager() == null ? 1 : store.getDvrManager().getMinimumAvailableChunks();
		long dvrStartTime = determineDvrStartTime(startTime, store);
		int count = store.getManifest().getPlaylistNumberEntriesAtTime(getMainType(store), dvrStartTime);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("DvrPlayerAdapterBase.isPlaylistReady[" + store.getContextStr() + "]: start:" + dvrStartTime + " chunks:" + count + " minimum:" + minimumChunks);
		return count >= minimumChunks;
	}

	/**
	 * @return the time from the start of the first entry to the end of the last one, in milliseconds.
	 */
	protected long calculateDuration(List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return 0;
		// Assumes the entries are in time order; a list of one gives that entry's stop minus its
		// start.
		return entries.get(entries.size() - 1).getStopTimecode() - entries.get(0).getStartTimecode();
	}

	/**
	 * @return the bits per second of the chunks of the entries (chunk sizes over their durations), 0 when unknown.
	 */
	protected int calcBitrate(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return 0;

		long bytes = 0;
		long duration = 0;
		for (DvrManifestEntry entry : entries)
		{
			// Entries that are not chunks, and chunks without an artifact, add neither bytes nor
			// time, so they do not dilute the rate.
			if (!(entry instanceof DvrManifestChunkEntry))
				continue;
			DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			bytes += artifact.size;
			duration += entry.getDuration();
		}

		if (duration <= 0)
			return 0;
		// Example: two chunks of 50000 bytes lasting 2000 ms each give 100000 * 8 * 1000 / 4000 =
		// 200000 bits per second; a list holding only skipped entries gives 0.
		return (int)((bytes * 8L * 1000L) / duration);
	}

	public int calcBitrate(IDvrStreamStore store, int type, long startTime)
	{
		if (store == null || store.getManifest() == null)
			return 0;
		// The start is aligned on the store's main channel, but the entries are taken for the type
		// passed in.
		return calcBitrate(store.getManifest().getPlaylistEntriesAtTime(type, determineDvrStartTime(startTime, store)));
	}

	/**
	 * The playlist of one store from a start time on; formats with such a playlist override this.
	 */
	public byte[] getAbsolutePlaylist(IDvrStreamStore store, long startTime)
	{
		WMSLoggerFactory.getLogger(logClass).warn("DvrPlayerAdapterBase.getAbsolutePlaylist: not available for " + getClass().getName());
		return null;
	}

	/**
	 * The playlist over the bitrates of a live playlist; formats with such a playlist override this.
	 */
	public String getMultibitratePlaylist(Map<String, String> dvrStreamVersions, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, boolean doAutoBitrate,
			SmoothStreamingLivePlaylist livePlaylist, long startTime)
	{
		WMSLoggerFactory.getLogger(logClass).warn("DvrPlayerAdapterBase.getMultibitratePlaylist: not available for " + getClass().getName());
		return null;
	}
}
