/*
 * Holds a live multi-bitrate playlist as an ordered list of bitrate keys plus a map from key to
 * entry. Every entry's index is kept equal to its position in that list by both put and
 * remapBitrates. All methods synchronize on the instance, so the list and map change together.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate playlist: the renditions by bitrate (in playlist order) and the audio rendition.
 */
public class SmoothStreamingLivePlaylist
{
	private List<String> bitrates = new ArrayList<String>();
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateAudio = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Re-putting an existing bitrate replaces its entry but keeps its position; a new bitrate
		// is appended at the end.
		if (!entries.containsKey(bitrate))
			bitrates.add(bitrate);
		// The index is set after the append, so a new entry gets the last position.
		entry.setIndex(bitrates.indexOf(bitrate));
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// Out-of-range indexes return null rather than throwing.
		if (index < 0 || index >= bitrates.size())
			return null;
		return entries.get(bitrates.get(index));
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so callers cannot reorder or alter the playlist through it.
		return new ArrayList<String>(bitrates);
	}

	// stream names of the renditions, and of the audio rendition when it is a stream of its own
	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (String bitrate : bitrates)
		{
			// Every key in bitrates has an entry, because put always adds to both. Names keep
			// first-seen order and are deduplicated; null names are skipped.
			String streamName = entries.get(bitrate).getStreamName();
			if (streamName != null && !streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	/**
	 * Re-keys the renditions from the old bitrate strings to new ones (old to new in remapBitrates), keeping their order.
	 */
	public synchronized void remapBitrates(Map<String, String> remapBitrates)
	{
		List<String> newBitrates = new ArrayList<String>();
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (String bitrate : bitrates)
		{
			SmoothStreamingLivePlaylistEntry entry = entries.get(bitrate);
			String newBitrate = remapBitrates.get(bitrate);
			// The old key is kept when there is no mapping, when an earlier entry already took the
			// new key in this pass, or when the new key belongs to an entry that is not being
			// remapped. Example: with a→b only and b existing, a stays a. With a→b and b→c, the
			// result is [b, c].
			if (newBitrate == null || newEntries.containsKey(newBitrate)
					|| (entries.containsKey(newBitrate) && remapBitrates.get(newBitrate) == null))
				newBitrate = bitrate;
			entry.setBitrate(newBitrate);
			// The index is the entry's position in the rebuilt order, which matches the old order.
			entry.setIndex(newBitrates.size());
			newBitrates.add(newBitrate);
			newEntries.put(newBitrate, entry);
		}
		// Both structures are swapped at the end, so a failed lookup partway through never leaves
		// a half-renamed playlist.
		bitrates = newBitrates;
		entries = newEntries;
	}

	public synchronized String getAudioStreamName()
	{
		return audioStreamName;
	}

	public synchronized void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public synchronized String getAudioBitrate()
	{
		return audioBitrate;
	}

	public synchronized void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	// nothing reads it
	public synchronized void setEntryBitrateTotal(int entryBitrateTotal)
	{
	}

	public synchronized int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public synchronized void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	// nothing reads it
	public synchronized void setEntryBitrateVideo(int entryBitrateVideo)
	{
	}

	// nothing reads it
	public synchronized void setEntryType(int entryType)
	{
	}
}
