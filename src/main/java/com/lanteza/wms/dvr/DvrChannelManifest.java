/*
 * Keeps a channel's DVR entries in two sorted maps, one keyed by index and one by start timecode,
 * which are always written together while holding the object's monitor. Entries arrive through
 * addToManifest or deserialize. purge moves the playlist start forward and trims older entries
 * down to a retained count, while remove drops an explicit index range. Most read methods return
 * new collections built from slices of one map; the playlist variants keep only entries at or
 * after the playlist start and, when shortening is on, drop the newest few. serialize and
 * deserialize write and read the settings, playlist position and entries in one fixed binary
 * order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Every method that touches the maps locks on this instance. The private helpers lock again, which
 * is harmless because Java monitors are reentrant, so public methods can build on them without
 * deadlock.
 */
public class DvrChannelManifest {
    private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;

	/**
	 * Number of entries kept before the playlist's first entry when purge trims old entries.
	 */
	private int retainCount = 10;
	/**
	 * How many of the newest entries the playlist views leave out when supportsPlaylistShorter is
	 * true.
	 */
	private int playlistShortenBy = 2;
    /**
     * Stop timecode of the entry added most recently. It is not a maximum: adding an older entry
     * moves it backwards.
     */
    protected long dvrTime = 0;
    protected int type;
    protected boolean supportsPlaylistShorter = false;
    /**
     * Start timecode of the entry at playlistFirstIndex, set by purge. The time-based playlist
     * views ignore anything that starts earlier.
     */
    private long playlistStartTime = 0;
    /**
     * Index the playlist begins at. purge sets it to one past the index it is given.
     */
    private int playlistFirstIndex = 0;
    /**
     * Included only in log messages, so that lines from different channels can be told apart.
     */
    private String contextStr = "";

    /**
     * Both maps refer to the same entry objects. If two entries share a start timecode, the later
     * one replaces the earlier in this map only, while the index map keeps both.
     */
    private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
    private final TreeMap<Integer, DvrManifestEntry> entriesByIndex = new TreeMap<Integer, DvrManifestEntry>();

    /**
     * The playlist start fields stay at zero until purge or deserialize sets them. Until then
     * every entry with a non-negative index or timecode counts as part of the playlist.
     */
    public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int playlistShortenBy) {
        this.type = type;
		this.retainCount = retainCount;
		this.playlistShortenBy = playlistShortenBy;
        this.supportsPlaylistShorter = supportsPlaylistShorter;
	}

    public void setContextStr(String str) {
        contextStr = str;
    }

	/**
	 * The entry is stored under its own index and start timecode. An existing entry with the same
	 * key is replaced in that map.
	 */
	public void addToManifest(DvrManifestEntry entry) {
		long entryTime = entry.getStartTimecode();

        putEntry(entry.getIndex(), entryTime, entry);
    }

	private final void putEntry(Integer index, Long timecode, DvrManifestEntry entry)
	{
        // Both puts and the dvrTime update happen under one lock, so readers never see an entry in
        // one map but not the other.
        synchronized (this) {
            entriesByIndex.put(index, entry);
            entriesByTime.put(timecode, entry);
            dvrTime = entry.getStopTimecode();
        }
	}

	/**
	 * Makes the entry after newFirstEntryIndex the start of the playlist and removes older
	 * entries, keeping retainCount of them. Nothing is removed, and an empty list comes back, if
	 * that entry is not in the index map.
	 */
	public synchronized List<DvrManifestEntry> purge(int newFirstEntryIndex) {
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
        DvrManifestEntryRange purgeRange = new DvrManifestEntryRange(type);
		try {
            // On an empty manifest firstKey throws NoSuchElementException. The catch below logs it
            // and returns the empty list.
            int actualFirstIndex = entriesByIndex.firstKey();

            // Set before the existence check, so the playlist index moves even when the method
            // returns early without updating playlistStartTime.
            playlistFirstIndex = newFirstEntryIndex+1;

            DvrManifestEntry playlistFirstEntry = entriesByIndex.get(playlistFirstIndex);
            if (playlistFirstEntry != null) {
                playlistStartTime = playlistFirstEntry.start;

            }
            else {
                return removedEntries;
            }

            // This is the last index to purge, despite the name. Example: retainCount 10 and
            // newFirstEntryIndex 20 give playlistFirstIndex 21 and a purge end of 21-10-1=10. With
            // a first index of 5, entries 5..10 go and 11..20 remain before the playlist.
            int numberEntriesToPurge = playlistFirstIndex - retainCount - 1;
            // If the oldest entry is already past the purge end, for example a first index of 11
            // against an end of 10, there is nothing to remove.
            if (numberEntriesToPurge < actualFirstIndex) {
                return removedEntries;
            }

            int purgeEndIndex = Math.max(numberEntriesToPurge, actualFirstIndex);

            // Goes through remove, so both maps drop the entries and the caller gets them back in
            // index order.
            return remove(new DvrManifestEntryRange(type, actualFirstIndex, purgeEndIndex));
        }
        catch (Exception ex) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 174 / 40), Base64.valueOf("", 55 + 64), contextStr, type, newFirstEntryIndex, ex.getMessage()), ex);
            ex.printStackTrace();
        }

        return removedEntries;
	}
	
	/**
	 * Removes every entry whose index lies in the inclusive range and returns the removed entries
	 * in ascending index order. A null or empty range returns an empty list.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange removeRange) {
		
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        int removeIndex = -1;

        boolean hasMissingEntry = false;
        try {
            if (removeRange != null && !removeRange.isEmpty()) {

                synchronized (this) {
                    int start = removeRange.getStartIndex();
                    int end = removeRange.getEndIndex();
                    // Walks each index in the range rather than a submap, so gaps are detected.
                    // Indices with no entry are skipped.
                    for (int i = start; i <= end; i++) {
                        DvrManifestEntry entry = entriesByIndex.get(i);
                        if (entry != null) {
                            entries.add(entry);
                            removeEntry(entry);
                        }
                        else {
                            // Only the first missing index is recorded, so a range with many gaps
                            // produces a single warning that names that index and the range
                            // bounds.
                            if (!hasMissingEntry) {
                                hasMissingEntry = true;
                                removeIndex = i;
                            }
                        }
                    }

                    if (hasMissingEntry) {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 53 * 25), FileChunk.copyValueOf(17 * 55, ""), contextStr, removeIndex, start, end));
                    }
                }

            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 33 * 7), FileChunk.copyValueOf(-19 - 21, ""), contextStr, e.getMessage()), e);
        }

		return entries;
	}

	/**
	 * Deletes from the time map by the entry's own start timecode. If another entry later took
	 * that timecode key, that other entry is the one removed from the time map.
	 */
	private final void removeEntry(DvrManifestEntry entry) {
        try {
            if (entry == null)
                return;

            synchronized (this) {

                int index = entry.getIndex();
                long start = entry.getStartTimecode();


                entriesByIndex.remove(index);
                entriesByTime.remove(start);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 37 * 3), FileChunk.copyValueOf(1398 / 212, ""), contextStr, entry, e.getMessage()), e);
        }
	}

	public  boolean isEmpty() {
		return entriesByTime.isEmpty();
	}
	
	public long getDvrTime() {
		return dvrTime;
	}
	
	public int getType() {
		return type;
	}

	public void setDvrTime(long dvrTime) {
        this.dvrTime = dvrTime;
	}

    /**
     * Returns 0 for an empty manifest, which cannot be told apart from a manifest whose highest
     * index really is 0.
     */
    public int getLastIndex() {
        if (entriesByIndex.isEmpty()) {
            return 0;
        }
        return entriesByIndex.lastKey();
    }

    /**
     * Returns all entries with index 0 or above, in index order, as a new list that the caller may
     * change.
     */
    public List<DvrManifestEntry> getAllEntries() {
        ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                entries.addAll(allIndexEntries().values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(1173 / 238, ""), Base64.valueOf("", 92 - 51), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return entries;
    }

    /**
     * Both bounds are inclusive. start greater than end gives an empty list.
     */
    public List<DvrManifestEntry> getAllEntriesInRange(int start, int end) {
        ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                entries.addAll(indexRangeEntries(start, end).values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 47 * 57), Base64.valueOf("", 126 / 35), contextStr, type, start, end, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return entries;
    }

	/**
	 * Read-only live view of the index map. It follows later changes and is read without this
	 * object's lock.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap() {

		return Collections.unmodifiableMap(entriesByIndex);
	}
	
	/**
	 * Exact match on the start timecode only. Any other time returns null, even if it falls inside
	 * an entry.
	 */
	public DvrManifestEntry getDvrEntryAtTime(long timeInSeconds) {
        DvrManifestEntry entry = null;
        synchronized (this) {
            entry = entriesByTime.get(timeInSeconds);
        }
        return entry;
	}

	public DvrManifestEntry getDvrEntryByIndex(int index) {
        DvrManifestEntry entry = null;
        synchronized (this) {
            try {
                entry = entriesByIndex.get(index);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 79 + 94), FileChunk.copyValueOf(19 * 51, ""), contextStr, type, index, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return entry;
	}
	
	/**
	 * Returns the entry with the latest start timecode before the given time. The flag is passed
	 * on as the inclusive switch, so when it is true an entry starting exactly at that time is
	 * chosen. It returns null when none qualifies.
	 */
	public DvrManifestEntry getDvrEntryStartingBeforeTime(long timeInSeconds, boolean isUsePlaylistOptions) {

        DvrManifestEntry entry = null;
        synchronized (this) {
            try {
                SortedMap<Long, DvrManifestEntry> entries = headEntriesAtTime(timeInSeconds, isUsePlaylistOptions);

                if (!entries.isEmpty()) {
                    Long lastTime = entries.lastKey();
                    entry = entries.get(lastTime);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(5 + 30, ""), FileChunk.copyValueOf(589 / 185, ""), contextStr, type, timeInSeconds, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return entry;
	}
	
	/**
	 * Entries whose start timecode is at or after the time, in time order. The playlist start and
	 * shortening are not applied here.
	 */
	public List<DvrManifestEntry> getAllEntriesAtTime(long timeInSeconds)
	{
        ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

        synchronized (this) {
            try {
                entries.addAll(tailEntriesAtTime(timeInSeconds, true).values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 3 * 31), FileChunk.copyValueOf(16 + 38, ""), contextStr, type, timeInSeconds, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return entries;
	}

    /**
     * subList is a view of a fresh local list, so no other object shares it. A negative maxEntries
     * makes subList throw; that is caught and logged, and the result is an empty list.
     */
    public List<DvrManifestEntry> getAllEntriesAtTime(long timeInSeconds, int maxEntries)
    {
        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                List<DvrManifestEntry> allEntries = getAllEntriesAtTime(timeInSeconds);
                entries = allEntries.subList(0, Math.min(allEntries.size(), maxEntries));
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(33 - 7, ""), FileChunk.copyValueOf(118 + 76, ""), contextStr, type, timeInSeconds, maxEntries, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return entries;
    }

	/**
	 * Snaps a time to the nearest stored start timecode. Example with keys 10, 20 and 30: 24 gives
	 * 20 (distances 6 and 4), 25 gives 30 because ties go upward, 40 gives 30 and 5 gives 10. An
	 * empty manifest returns the input unchanged.
	 */
	public long calculateClosestTime(long timeInSeconds) {

        long result = timeInSeconds;
        synchronized (this) {
            try {
                if (entriesByTime.isEmpty()) {
                    return timeInSeconds;
                }

                long upperLimitTime = entriesByTime.lastKey();

                try {
                    // tailMap includes an exact match, so a time that equals a key gives an upper
                    // delta of 0. firstKey on an empty tail throws, which leaves the upper limit
                    // at the last key.
                    SortedMap<Long, DvrManifestEntry> tailmap = entriesByTime.tailMap(timeInSeconds);
                    upperLimitTime = tailmap.firstKey();
                }
                catch (Exception e1) {
                    // no next time value, ignore
                }

                // Defaults to the first key for times before every entry. headMap excludes the
                // time itself, and lastKey on an empty head throws.
                long lowerLimitTime = entriesByTime.firstKey();
                try {
                    SortedMap<Long, DvrManifestEntry> headmap = entriesByTime.headMap(timeInSeconds);
                    lowerLimitTime = headmap.lastKey();
                }
                catch (Exception e2) {
                    // no previous time value, ignore
                }

                // pick the nearer of the two; ties go to the upper value
                long upperTimeDelta = Math.abs(timeInSeconds - upperLimitTime);
                long lowerTimeDelta = Math.abs(timeInSeconds - lowerLimitTime);
                if (upperTimeDelta == 0 || upperTimeDelta <= lowerTimeDelta) {
                    result = upperLimitTime;
                } else {
                    result = lowerLimitTime;
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 53 * 21), Base64.valueOf("", 1325 / 204), contextStr, type, timeInSeconds, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return result;
	}

    /**
     * Entries from playlistFirstIndex onward in index order, with the newest playlistShortenBy
     * removed when shortening is on.
     */
    public List<DvrManifestEntry> getPlaylistEntries() {
        ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                entries.addAll(playlistIndexEntries().values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(28 + 103, ""), Base64.valueOf("", -60 - 36), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }

        return entries;
    }

    /**
     * Like getPlaylistEntries but starting at the given index instead of playlistFirstIndex. The
     * same shortening applies.
     */
    public List<DvrManifestEntry> getPlaylistTailEntries(int startIndex) {
        ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                entries.addAll(playlistEntriesFromIndex(startIndex).values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(58 - -44, ""), Base64.valueOf("", 41 - -12), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }

        return entries;
    }

    /**
     * Counts entries starting at or after the later of the given time and playlistStartTime, after
     * shortening. Unlike its neighbours it has no catch of its own, but the helper catches its own
     * failures.
     */
    public int getPlaylistNumberEntriesAtTime(long timeInSeconds) {
        int count = 0;

        synchronized (this) {
            SortedMap<Long, DvrManifestEntry> entries = playlistEntriesFromTime(timeInSeconds, true);
            count = entries.size();
        }
        return count;
    }

    public List<DvrManifestEntry> getPlaylistEntriesAtTime(long timeInSeconds) {
        ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                entries.addAll(playlistEntriesFromTime(timeInSeconds, true).values());
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(1377 / 228, ""), FileChunk.copyValueOf(31 * 25, ""), contextStr, type, timeInSeconds, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return entries;
    }

	/**
	 * The cap is applied after shortening. Example: with 8 qualifying entries, shortening by 2 and
	 * maxEntries 5, the result is the 5 oldest of the 6 that remain.
	 */
	public List<DvrManifestEntry> getPlaylistEntriesAtTime(long timeInSeconds, int maxEntries) {
        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                List<DvrManifestEntry> allEntries = getPlaylistEntriesAtTime(timeInSeconds);
                entries = allEntries.subList(0, Math.min(allEntries.size(), maxEntries));
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 14 + 22), Base64.valueOf("", 35 - -48), contextStr, type, timeInSeconds, maxEntries, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return entries;
    }
	
	/**
	 * Returns the index span of playlist entries that start before the given time, after
	 * shortening and after entriesBeforeTime drops a last entry still running at that time. With
	 * no such entries it returns an empty range of this type.
	 */
	public DvrManifestEntryRange getPlaylistRangeEndingBeforeTime(long timeInSeconds) {

        SortedMap<Long, DvrManifestEntry> entries = entriesBeforeTime(timeInSeconds);

        if (entries.isEmpty()) {
            return new DvrManifestEntryRange(type);
        }

        // The bounds come from the earliest and latest start timecodes. This equals the index
        // order only if indices rise with timecodes.
        int startIndex = entries.get(entries.firstKey()).index;
        int endIndex = entries.get(entries.lastKey()).index;

        return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/**
	 * When isRemoveFirst is true, the earliest qualifying entry is left out of the range. Fewer
	 * than two candidates then give an empty range, since one would leave nothing.
	 */
	public DvrManifestEntryRange getPlaylistRangeEndingBeforeTime(long timeInSeconds, boolean isRemoveFirst) {

        SortedMap<Long, DvrManifestEntry> entries = entriesBeforeTime(timeInSeconds);

		if (entries.isEmpty() || (isRemoveFirst && entries.size() < 2)) {
            return new DvrManifestEntryRange(type);
		}

        if (isRemoveFirst) {
            // Safe to change because entriesBeforeTime returns a new TreeMap, not a view of
            // entriesByTime.
            entries.remove(entries.firstKey());
        }

		int startIndex = entries.get(entries.firstKey()).index;
		int endIndex = entries.get(entries.lastKey()).index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

    /**
     * Copies the tail into a new map, so callers can remove from it without touching the manifest.
     */
    private final SortedMap<Long, DvrManifestEntry> tailEntriesAtTime(long timeInSeconds, boolean isInclusive) {
        SortedMap<Long, DvrManifestEntry> result = new TreeMap<Long, DvrManifestEntry>();

        synchronized (this) {
            try {

                result.putAll(entriesByTime.tailMap(timeInSeconds));
                // tailMap always includes an exact match, so exclusion has to be done afterwards
                // by removing that key.
                if (!isInclusive && result.containsKey(timeInSeconds)) {
                    result.remove(timeInSeconds);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 16 - 15), Base64.valueOf("", 101 + 92), contextStr, type, timeInSeconds, isInclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * headMap always excludes the key itself. The inclusive case adds the exact-match entry back
     * by a separate lookup.
     */
    private final SortedMap<Long, DvrManifestEntry> headEntriesAtTime(long timeInSeconds, boolean isInclusive) {
        SortedMap<Long, DvrManifestEntry> result = new TreeMap<Long, DvrManifestEntry>();

        synchronized (this) {
            try {
                result.putAll(entriesByTime.headMap(timeInSeconds));
                if (isInclusive) {
                    DvrManifestEntry inclusiveEntry = entriesByTime.get(timeInSeconds);
                    if (inclusiveEntry != null) {
                        result.put(timeInSeconds, inclusiveEntry);
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 63 - 48), Base64.valueOf("", -15 - -20), contextStr, type, timeInSeconds, isInclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * subMap's upper bound is exclusive. The end entry is added separately so both bounds count:
     * start 3 and end 5 give indices 3, 4 and 5.
     */
    private final SortedMap<Integer, DvrManifestEntry> indexRangeEntries(int start, int end) {
        SortedMap<Integer, DvrManifestEntry> result = new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {
            try {
                if (start <= end) {

                    result.putAll(entriesByIndex.subMap(start, end));

                    DvrManifestEntry endEntry = entriesByIndex.get(end);
                    if (endEntry != null) {
                        result.put(end, endEntry);
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(28 + 75, ""), FileChunk.copyValueOf(-23 - 50, ""), contextStr, type, start, end, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * tailMap(0) leaves out any negative indices.
     */
    private final SortedMap<Integer, DvrManifestEntry> allIndexEntries() {
        SortedMap<Integer, DvrManifestEntry> result = new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {
            try {

                result.putAll(entriesByIndex.tailMap(0));
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", -108 + 120), Base64.valueOf("", 49 + 107), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Playlist entries starting in [playlistStartTime, time), after shortening. Only the last
     * remaining entry is then checked, and it is removed if it stops at or after the time.
     */
    private final SortedMap<Long, DvrManifestEntry> entriesBeforeTime(long timeInSeconds) {
        SortedMap<Long, DvrManifestEntry> results;
        synchronized (this) {
            results = playlistEntriesBeforeTime(timeInSeconds, false);


            try {
                if (!results.isEmpty()) {
                    long lastKey = results.lastKey();
                    DvrManifestEntry lastEntry = results.get(lastKey);
                    long entryStopTime = lastEntry.getStopTimecode();
                    if (entryStopTime >= timeInSeconds) {
                        results.remove(lastKey);
                    }

                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 713 / 167), Base64.valueOf("", 940 / 173), contextStr, type, timeInSeconds, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * The effective start is never earlier than playlistStartTime. Example: a playlist start of
     * 100 and a request for 40 both begin at 100.
     */
    private final SortedMap<Long, DvrManifestEntry> playlistEntriesFromTime(long timeInSeconds, boolean isInclusive) {
        SortedMap<Long, DvrManifestEntry> results = new TreeMap<Long, DvrManifestEntry>();
        synchronized (this) {
            try {
                long start = Math.max(playlistStartTime, timeInSeconds);

                results.putAll(entriesByTime.tailMap(start));
                if (!isInclusive && results.containsKey(start)) {
                    results.remove(start);
                }

                //if we can remove last items, then do it.
                if (supportsPlaylistShorter) {
                    int count = 0;
                    // Drops the newest entries. With playlistShortenBy 2, entries starting at 100,
                    // 110, 120 and 130 leave 100 and 110; two or fewer leave nothing.
                    while (count < playlistShortenBy && !results.isEmpty()) {
                        results.remove(results.lastKey());
                        count++;
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 693 / 159), FileChunk.copyValueOf(1163 / 231, ""), contextStr, type, timeInSeconds, isInclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Returns an empty map before shortening when the time is earlier than playlistStartTime.
     */
    private final SortedMap<Long, DvrManifestEntry> playlistEntriesBeforeTime(long timeInSeconds, boolean isInclusive) {
        SortedMap<Long, DvrManifestEntry> results = new TreeMap<Long, DvrManifestEntry>();

        synchronized (this) {
            try {
                if (playlistStartTime <= timeInSeconds) {

                    // subMap's upper bound is exclusive, so an entry starting exactly at the time
                    // is only added by the inclusive branch below.
                    results.putAll(entriesByTime.subMap(playlistStartTime, timeInSeconds));
                    if (isInclusive) {
                        DvrManifestEntry endEntry = entriesByTime.get(timeInSeconds);
                        if (endEntry != null) {
                            results.put(timeInSeconds, endEntry);
                        }
                    }
                }


                //if we can remove last items, then do it.
                if (supportsPlaylistShorter) {
                    int count = 0;
                    while (count < playlistShortenBy && !results.isEmpty()) {
                        results.remove(results.lastKey());
                        count++;
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 647 / 99), Base64.valueOf("", 439 / 101), contextStr, type, timeInSeconds, isInclusive, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Depends on purge or deserialize having set playlistFirstIndex. Before that it is 0, and
     * every non-negative index is part of the playlist.
     */
    private final SortedMap<Integer, DvrManifestEntry> playlistIndexEntries() {
        return playlistEntriesFromIndex(playlistFirstIndex);
    }


    /**
     * startIndex is inclusive. Shortening applies after the tail is copied, so it always removes
     * the highest indices.
     */
    private final SortedMap<Integer, DvrManifestEntry> playlistEntriesFromIndex(int startIndex) {
        SortedMap<Integer, DvrManifestEntry> results = new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {
            try {

                results.putAll(entriesByIndex.tailMap(startIndex));

                //if we can remove last items, then do it.
                if (supportsPlaylistShorter) {
                    int count = 0;
                    while (count < playlistShortenBy && !results.isEmpty()) {
                        results.remove(results.lastKey());
                        count++;
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 23 * 21), FileChunk.copyValueOf(-38 - -40, ""), contextStr, type, e.getMessage()), e);
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Written as the leading byte of the stream. deserialize reads this byte back.
     */
    private final static int SERIALIZATION_VERSION = 1;

    /**
     * Layout: version byte, type, shorten count and retain count as ints, shortening flag byte,
     * first index int, start time long, entry count int, then a length int and the bytes for each
     * entry. With no entries this is 1+4+4+4+1+4+8+4 = 30 bytes. Failures are logged, not thrown,
     * so the output can stop part way through.
     */
    public void serialize(DataOutputStream os, boolean dropEntries) {
        try {
            os.writeByte(SERIALIZATION_VERSION);
            os.writeInt(type);
            os.writeInt(playlistShortenBy);
            os.writeInt(retainCount);
            os.writeByte(supportsPlaylistShorter ? 1 : 0);

            os.writeInt(playlistFirstIndex);
            os.writeLong(playlistStartTime);


            // dropEntries still writes a count of 0, so readers see the same layout either way.
            if (!dropEntries) {

                // getAllEntries takes the lock and returns a list, so the manifest can change
                // while the entries are written, but the count always matches the list being
                // written.
                Collection<DvrManifestEntry> entries = getAllEntries();

                if (entries ==null || entries.isEmpty()) {
                    os.writeInt(0);
                }
                else {
                    os.writeInt(entries.size());
                    for (DvrManifestEntry entry : entries) {
                        // Each entry is length-prefixed so the reader can cut the buffer into
                        // slices without knowing the entry format.
                        byte[] serializedEntry = entry.serialize();
                        os.writeInt(serializedEntry.length);
                        os.write(serializedEntry);
                    }
                }
            }
            else {
                os.writeInt(0);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 7 * 23) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds the bytes in memory. If writing fails part way, whatever was written so far is
     * returned.
     */
    public byte[] serialize(boolean dropEntries) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        serialize(new DataOutputStream(output), dropEntries);

        return output.toByteArray();
    }

    public void deserialize(byte[] data) {
        deserialize(ByteBuffer.wrap(data));

    }

    /**
     * Reads fields in the order serialize wrote them. Entries are added to any already present,
     * since nothing is cleared first. ByteBuffer reads big-endian by default, matching
     * DataOutputStream.
     */
    public void deserialize(ByteBuffer bb) {
        try {
            byte version = bb.get();

            int type = bb.getInt();
            int playlistShortenBy = bb.getInt();
            int retainCount = bb.getInt();
            byte playlistShorten = bb.get();

            int playlistFirstIndex = bb.getInt();
            long playlistStartTime = bb.getLong();

            // Each entry goes through addToManifest, so dvrTime ends up as the stop timecode of
            // the last entry read.
            int nEntries = bb.getInt();
            for (int i = 0; i < nEntries; i++) {
                int nSize = bb.getInt();

                byte[] data = null;
                // A length of 0 or less reads no bytes and adds no entry.
                if (nSize > 0) {
                    data = new byte[nSize];
                    bb.get(data, 0, nSize);

                    DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(data);
                    this.addToManifest(entry);
                }
            }

            // Settings are assigned only after every entry has been read. If reading fails part
            // way, the entries already added stay, but the previous settings are kept.
            this.type = type;
            this.playlistFirstIndex = playlistFirstIndex;
            this.playlistStartTime = playlistStartTime;
            this.supportsPlaylistShorter = playlistShorten != 0;
            this.playlistShortenBy = playlistShortenBy;
            this.retainCount = retainCount;

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(-59 - -22, "") + bb.capacity() + "" + bb.position() + Base64.valueOf("", 1294 / 213) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Index the playlist views start from. It is 0 until purge or deserialize sets it.
     */
    public int getPlaylistFirstIndex() {
        return playlistFirstIndex;
    }
}
