/*
 * Keeps DVR entries in one DvrChannelManifest per type in CHANNEL_TYPES, found through a TreeMap
 * guarded by its own lock, while the next-index counters are guarded by this object's lock.
 * Entries come in through addToManifest or importManifest, which route each one by type and raise
 * the matching counter past its index, so later getNext calls never hand out an index already
 * present. Queries delegate to the channel for the type and return empty results, null or 0 for
 * unknown types. getEntriesToPurge picks per-channel ranges that purgeEntries then removes, and
 * serialize and deserialize round-trip the counters and channels as bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * In-memory manifest: one {@link DvrChannelManifest} per entry type (video, audio, data, onMetadata, codec
 * and time map), each indexed by entry index and by start time.
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * 9, 8 and 18 are the types that hasVideo, hasAudio, hasData and getDvrTime treat as video,
	 * audio and data; the other three constants are inherited from IDvrManifest.
	 */
	protected static final int[] CHANNEL_TYPES = {9, 8, 18, ON_METADATA_TYPE, CODEC_TYPE, TIME_MAP_TYPE};

	protected DvrStreamStoreBase dvrStreamStore = null;
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	/**
	 * Each counter is one past the highest index seen for its kind; video, audio and data entries
	 * all share nextChunkIndex.
	 */
	protected int nextChunkIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextTimeMapIndex = 0;

	/**
	 * Passed to each channel when it is created, so changing them affects only channels built
	 * later by createChannels or deserialize.
	 */
	protected boolean supportsPlaylistShorter = false;
	protected int retainCount = 10;
	protected int playlistShortenBy = 2;

	public DvrManifestBase(DvrStreamStoreBase dvrStreamStore)
	{
		this.dvrStreamStore = dvrStreamStore;
		createChannels();
	}

	private final void createChannels()
	{
		// Replaces every channel with an empty one; it is called by the constructor, by
		// importManifest with rebase, and by deserialize.
		synchronized (channels)
		{
			channels.clear();
			for (int type : CHANNEL_TYPES)
				channels.put(type, new DvrChannelManifest(type, supportsPlaylistShorter, retainCount, playlistShortenBy));
		}
		// Counters are zeroed so that indexes restart together with the emptied channels.
		nextChunkIndex = 0;
		nextMetadataIndex = 0;
		nextCodecIndex = 0;
		nextTimeMapIndex = 0;
	}

	public void initialize()
	{
		refreshManifest();
	}

	public void refreshManifest()
	{
		// Without a store the channels get an empty context string.
		String contextStr = dvrStreamStore == null ? "" : dvrStreamStore.getContextStr();
		for (DvrChannelManifest channel : getChannels())
			channel.setContextStr(contextStr);
	}

	protected List<DvrChannelManifest> getChannels()
	{
		synchronized (channels)
		{
			// A copy, so callers iterate without holding the map lock while channels may be
			// replaced.
			return new ArrayList<DvrChannelManifest>(channels.values());
		}
	}

	public DvrChannelManifest getManifestChannel(int dvrReportType)
	{
		synchronized (channels)
		{
			return channels.get(dvrReportType);
		}
	}

	public void addToManifest(List<DvrManifestEntry> col)
	{
		addEntries(col);
	}

	/**
	 * Indexes the entries; unlike {@link #addToManifest(List)} not overridden by manifests that persist what is added.
	 */
	protected final void addEntries(List<DvrManifestEntry> col)
	{
		if (col == null)
			return;

		for (DvrManifestEntry entry : col)
		{
			// Null entries are skipped; entries of unknown type are logged and skipped as well,
			// and they raise no counter.
			if (entry == null)
				continue;

			DvrChannelManifest channel = getManifestChannel(entry.getType());
			if (channel == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addToManifest: unknown entry type: " + entry);
				continue;
			}
			channel.addToManifest(entry);
			// Raised after the add; for example a video entry with index 41 makes nextChunkIndex
			// at least 42, and a lower index never lowers it.
			raiseNextIndex(entry);
		}
	}

	private final synchronized void raiseNextIndex(DvrManifestEntry entry)
	{
		int index = entry.getIndex() + 1;
		switch (entry.getType())
		{
			case ON_METADATA_TYPE:
				nextMetadataIndex = Math.max(nextMetadataIndex, index);
				break;
			case CODEC_TYPE:
				nextCodecIndex = Math.max(nextCodecIndex, index);
				break;
			case TIME_MAP_TYPE:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, index);
				break;
			default:
				nextChunkIndex = Math.max(nextChunkIndex, index);
				break;
		}
	}

	public synchronized int getNextChunkIndex()
	{
		// Post-increment: returns the current value and reserves it, so on a fresh manifest the
		// first call returns 0 and the next returns 1.
		return nextChunkIndex++;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex++;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex++;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex++;
	}

	public List<DvrManifestEntry> getAllEntries(int reportType)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getAllEntries();
	}

	public Map<Integer, DvrManifestEntry> getAllEntriesMap(int reportType)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return new HashMap<Integer, DvrManifestEntry>();
		synchronized (channel)
		{
			// The copy is taken under the channel's monitor and comes back sorted by index.
			return new TreeMap<Integer, DvrManifestEntry>(channel.getIndexMap());
		}
	}

	public List<DvrManifestEntry> getAllEntriesInRange(DvrManifestEntryRange range)
	{
		// A null range short-circuits before isEmpty is called, and an empty range returns an
		// empty list without touching the channel.
		DvrChannelManifest channel = range == null ? null : getManifestChannel(range.getType());
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getAllEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public DvrManifestEntry getDvrEntryAtTime(int reportType, long time)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return null;
		return channel.getDvrEntryStartingBeforeTime(time, true);
	}

	public DvrManifestEntry getDvrEntryByIndex(int reportType, int dvrIndex)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return null;
		return channel.getDvrEntryByIndex(dvrIndex);
	}

	/**
	 * Media entries that end before the purge time go. Of the onMetadata, codec and time map entries, those
	 * before the purge time go except the last one, which still describes what follows it.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long timeToPurge)
	{
		DvrManifestEntryRangeGroup rangeGroup = new DvrManifestEntryRangeGroup();
		for (DvrChannelManifest channel : getChannels())
		{
			int type = channel.getType();
			List<DvrManifestEntry> before = new ArrayList<DvrManifestEntry>();
			for (DvrManifestEntry entry : channel.getAllEntries())
			{
				// Strictly before, so an entry stopping exactly at timeToPurge stays.
				if (entry.getStopTimecode() < timeToPurge)
					before.add(entry);
			}

			boolean keepsState = (type == ON_METADATA_TYPE || type == CODEC_TYPE || type == TIME_MAP_TYPE);
			// Example: codec entries ending at 10, 20 and 30 with purge time 25 select the first
			// two, and the one ending at 20 is kept, so only the first is purged.
			if (keepsState && !before.isEmpty())
				before.remove(before.size() - 1);

			if (before.isEmpty())
				continue;

			// The range runs from the first to the last selected entry's index in getAllEntries
			// order.
			int startIndex = before.get(0).getIndex();
			int endIndex = before.get(before.size() - 1).getIndex();
			rangeGroup.addRange(new DvrManifestEntryRange(type, startIndex, endIndex));
		}
		return rangeGroup;
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup manifestRangeGroup)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (manifestRangeGroup == null)
			return purged;

		for (DvrManifestEntryRange range : manifestRangeGroup.ranges)
		{
			// Ranges for types with no channel are ignored.
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				purged.addAll(channel.remove(range));
		}
		return purged;
	}

	private final DvrManifestEntry getStateEntryForTime(int type, long sessionTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;

		// First asks for the entry the channel reports as starting before sessionTime; if there is
		// none, it falls back to the first entry getAllEntriesAtTime returns for a count of 1.
		DvrManifestEntry entry = channel.getDvrEntryStartingBeforeTime(sessionTime, true);
		if (entry == null)
		{
			List<DvrManifestEntry> entries = channel.getAllEntriesAtTime(sessionTime, 1);
			if (!entries.isEmpty())
				entry = entries.get(0);
		}
		return entry;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long sessionTime)
	{
		DvrManifestEntry entry = getStateEntryForTime(ON_METADATA_TYPE, sessionTime);
		// Returns null rather than throwing when the stored entry is of another class.
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry)entry : null;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long sessionTime)
	{
		DvrManifestEntry entry = getStateEntryForTime(CODEC_TYPE, sessionTime);
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	public int getPlaylistNumberEntriesAtTime(int reportType, long sessionTime)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return 0;
		return channel.getPlaylistNumberEntriesAtTime(sessionTime);
	}

	public List<DvrManifestEntry> getPlaylistEntriesAtTime(int reportType, long sessionTime)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getPlaylistEntriesAtTime(sessionTime);
	}

	public List<DvrManifestEntry> getPlaylistEntriesAtTime(int reportType, long sessionTime, int chunkCount)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getPlaylistEntriesAtTime(sessionTime, chunkCount);
	}

	public List<DvrManifestEntry> getAllEntriesAtTime(int reportType, long sessionTime, int chunkCount)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getAllEntriesAtTime(sessionTime, chunkCount);
	}

	public List<DvrManifestEntry> getAllEntriesAtTime(int reportType, long dvrStartTime)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getAllEntriesAtTime(dvrStartTime);
	}

	/**
	 * The DVR time reached so far: of the data channel when it has entries, else of the preferred
	 * channel (audio or video) when it has entries, else of the other of the two.
	 */
	public long getDvrTime(int preferredType)
	{
		DvrChannelManifest data = getManifestChannel(18);
		if (data != null && !data.isEmpty())
			return data.getDvrTime();

		// Any preferredType other than 8 counts as video; for example preferredType 18 checks
		// video first, then audio.
		DvrChannelManifest preferred = getManifestChannel(preferredType == 8 ? 8 : 9);
		if (preferred != null && !preferred.isEmpty())
			return preferred.getDvrTime();

		DvrChannelManifest other = getManifestChannel(preferredType == 8 ? 9 : 8);
		if (other != null && !other.isEmpty())
			return other.getDvrTime();

		return 0;
	}

	public int getLastIndex(int reportType)
	{
		DvrChannelManifest channel = getManifestChannel(reportType);
		if (channel == null)
			return 0;
		return channel.getLastIndex();
	}

	/**
	 * Adds all entries of another manifest (entries already stored elsewhere, so they are not persisted again). With rebase this manifest's own entries are dropped first,
	 * so the other manifest becomes the base.
	 */
	public void importManifest(IDvrManifest externManifest, boolean baseOnsTime)
	{
		if (externManifest == null)
			return;

		// The rebase flag drops this manifest's own entries and zeroes the counters before
		// anything is imported.
		if (baseOnsTime)
			createChannels();

		// Types are imported in CHANNEL_TYPES order, and the counters rise to cover the imported
		// indexes.
		for (int type : CHANNEL_TYPES)
			addEntries(externManifest.getAllEntries(type));

		// Refreshed last so that channels rebuilt by a rebase also get the context string.
		refreshManifest();
	}

	public long calculateClosestTime(int dvrReportType, long dvrStartTime)
	{
		DvrChannelManifest channel = getManifestChannel(dvrReportType);
		if (channel == null)
			return dvrStartTime;
		return channel.calculateClosestTime(dvrStartTime);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(ON_METADATA_TYPE);
	}

	public boolean hasCodecData()
	{
		return hasEntries(CODEC_TYPE);
	}

	public boolean hasTimeMapData()
	{
		return hasEntries(TIME_MAP_TYPE);
	}

	/**
	 * version, the next indexes, the channel count, then each channel (length and bytes); with
	 * fourByteAligned padded with zeros to a multiple of four bytes.
	 */
	public byte[] serialize(boolean fourByteAligned)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			DataOutputStream os = new DataOutputStream(baos);
			// Version byte 1, which deserialize reads and then ignores.
			os.writeByte(1);
			// The four counters are read under one lock so they form a consistent snapshot.
			synchronized (this)
			{
				os.writeInt(nextChunkIndex);
				os.writeInt(nextMetadataIndex);
				os.writeInt(nextCodecIndex);
				os.writeInt(nextTimeMapIndex);
			}

			List<DvrChannelManifest> channelList = getChannels();
			os.writeInt(channelList.size());
			for (DvrChannelManifest channel : channelList)
			{
				// Each channel is serialized unaligned and prefixed by its length, so deserialize
				// can slice it; only the outer buffer is padded.
				byte[] data = channel.serialize(false);
				os.writeInt(data.length);
				os.write(data);
			}

			if (fourByteAligned)
			{
				// Example: 1 + 16 + 4 = 21 header bytes plus one 10-byte channel with its 4-byte
				// length gives 35, padded with one zero byte to 36.
				while (os.size() % 4 != 0)
					os.writeByte(0);
			}
			os.flush();
		}
		catch (Exception e)
		{
			// On an exception the bytes written so far are still returned, possibly only part of
			// the manifest.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString());
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		try
		{
			// Trailing padding is never read, since only count channel records are parsed.
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.get();	// version
			int chunkIndex = bb.getInt();
			int metadataIndex = bb.getInt();
			int codecIndex = bb.getInt();
			int timeMapIndex = bb.getInt();

			// Everything is reset before reading, so channel types missing from the data come back
			// empty rather than keeping old entries.
			createChannels();

			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				int len = bb.getInt();
				// Records with a length of zero or less are skipped without consuming any bytes.
				if (len <= 0)
					continue;

				byte[] channelData = new byte[len];
				bb.get(channelData, 0, len);

				// Built with type 0 and stored under the type it reports after deserialize, so a
				// stored channel replaces the empty one of the same type.
				DvrChannelManifest channel = new DvrChannelManifest(0, supportsPlaylistShorter, retainCount, playlistShortenBy);
				channel.deserialize(channelData);
				synchronized (channels)
				{
					channels.put(channel.getType(), channel);
				}
			}

			synchronized (this)
			{
				// createChannels just zeroed the counters, so this normally restores the stored
				// values, while a negative stored value leaves 0.
				nextChunkIndex = Math.max(nextChunkIndex, chunkIndex);
				nextMetadataIndex = Math.max(nextMetadataIndex, metadataIndex);
				nextCodecIndex = Math.max(nextCodecIndex, codecIndex);
				nextTimeMapIndex = Math.max(nextTimeMapIndex, timeMapIndex);
			}
			refreshManifest();
		}
		catch (Exception e)
		{
			// A truncated buffer throws BufferUnderflowException, leaving the channels read before
			// it in place and the counters at zero.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + e.toString());
		}
	}

	public String toString()
	{
		return "DvrManifestBase: video:" + hasVideo() + " audio:" + hasAudio() + " data:" + hasData() + " onMetadata:" + hasOnMetadata() + " codec:" + hasCodecData() + " timeMap:" + hasTimeMapData();
	}
}
