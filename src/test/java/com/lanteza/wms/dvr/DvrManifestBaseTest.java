/*
 * Exercises DvrInternalManifest and DvrChannelManifest on a small recording: a round trip through
 * serialize and deserialize, lookups by index and by time, purging and importing. Type 9 holds the
 * video chunks and 8 the audio chunks throughout, and chunk i runs from i * 1000 to (i + 1) *
 * 1000.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrManifestBaseTest
{
	/**
	 * The round-trip test reads the 44100 frequency back to show that this codec entry came
	 * through.
	 */
	private static MediaCodecInfoAudio aac()
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(10);
		info.setAudioSampleFrequency(44100);
		info.setAudioChannels(2);
		return info;
	}

	/** Video chunks of a second from 0 to 6 s, audio alongside, a codec entry and time maps at 0 and 3 s, onMetadata at 0. */
	private static IDvrManifest recorded()
	{
		IDvrManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 6; i++)
		{
			// Video artifact sizes are 1000 + i, so a size read back shows which chunk was found.
			entries.add(new DvrManifestChunkEntry(9, i, i * 1000, (i + 1) * 1000, new DvrChunkArtifact("g0", "v" + i, 1000 + i)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 1000, (i + 1) * 1000, new DvrChunkArtifact("g0", "a" + i, 200)));
		}
		entries.add(new DvrManifestCodecEntry(0, 0, aac(), null));
		// Two time maps, indexes 0 and 1, at 0 and 3000. The purge at 3500 can drop the first
		// because the second already lies before that time.
		entries.add(new DvrManifestTimeMapEntry(0, 0, new TimeMapRecord(0, 500, 45000, 1700000000000L)));
		entries.add(new DvrManifestTimeMapEntry(1, 3000, new TimeMapRecord(3000, 90000, 8100000, 1700000003000L)));
		entries.add(new DvrManifestOnMetadataEntry(0, 0, new DvrChunkArtifact("g0", "m0", 40), new byte[] {2, 0, 10, 'o', 'n'}));
		manifest.addToManifest(entries);
		return manifest;
	}

	@Test
	public void manifestSentToRepeaterIsReadBack()
	{
		IDvrManifest manifest = recorded();
		IDvrManifest copy = new DvrInternalManifest();
		// A fresh manifest is filled from serialize(true), so everything checked below comes from
		// the bytes alone.
		copy.deserialize(manifest.serialize(true));

		assertEquals(6, copy.getAllEntries(9).size());
		assertEquals(6, copy.getAllEntries(8).size());
		// Chunk 4 spans 4000 to 5000, and its artifact size is 1000 + 4.
		DvrManifestChunkEntry chunk = (DvrManifestChunkEntry)copy.getDvrEntryByIndex(9, 4);
		assertEquals(4000, chunk.getStartTimecode());
		assertEquals(5000, chunk.getStopTimecode());
		assertEquals("v4", chunk.getDvrArtifact().artifact);
		assertEquals(1004, chunk.getDvrArtifact().size);

		DvrManifestEntry timeMap = copy.getDvrEntryByIndex(IDvrManifest.TIME_MAP_TYPE, 1);
		assertEquals(3000, timeMap.getStartTimecode());
		// Compared as bytes, which covers every field of the record without naming each one.
		assertArrayEquals(manifest.getDvrEntryByIndex(IDvrManifest.TIME_MAP_TYPE, 1).serialize(), timeMap.serialize());
		// 2500 falls after the only onMetadata and codec entries, both at 0, so those are the
		// entries found.
		assertArrayEquals(new byte[] {2, 0, 10, 'o', 'n'}, copy.getMetadataEntryForTime(2500).getData());
		assertEquals(44100, copy.getCodecEntryForTime(2500).getAudioCodec().getAudioSampleFrequency());

		// the next indexes go on after those read back
		assertEquals(6, copy.getNextChunkIndex());
		assertEquals(2, copy.getNextTimeMapIndex());
	}

	@Test
	public void onMetadataEntryWithoutDataIsReadBack()
	{
		IDvrManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestOnMetadataEntry(0, 0, new DvrChunkArtifact("g0", "m0", 40), null));
		entries.add(new DvrManifestOnMetadataEntry(1, 2000, new DvrChunkArtifact("g0", "m1", 40), new byte[] {2, 0, 10}));
		manifest.addToManifest(entries);

		IDvrManifest copy = new DvrInternalManifest();
		copy.deserialize(manifest.serialize(true));

		assertEquals(2, copy.getAllEntries(IDvrManifest.ON_METADATA_TYPE).size());
		// Time 1000 lies between the entries at 0 and 2000 and finds the one at 0, whose null data
		// also comes back null.
		DvrManifestOnMetadataEntry first = copy.getMetadataEntryForTime(1000);
		assertEquals(0, first.getIndex());
		assertEquals("m0", first.getDvrArtifact().artifact);
		assertNull(first.getData());
	}

	@Test
	public void entriesFoundByTime()
	{
		IDvrManifest manifest = recorded();
		// 2999 lies in chunk 2 (2000 to 3000) and 3000 lies in chunk 3, so a chunk's start is
		// inclusive and its stop exclusive.
		assertEquals(2, manifest.getDvrEntryAtTime(9, 2999).getIndex());
		assertEquals(3, manifest.getDvrEntryAtTime(9, 3000).getIndex());
		// This is the nearest chunk boundary: 3400 is 400 from 3000 and 600 from 4000, and 3600 is
		// the other way round.
		assertEquals(3000, manifest.calculateClosestTime(9, 3400));
		assertEquals(4000, manifest.calculateClosestTime(9, 3600));
		// Only chunks 3, 4 and 5 start at 3000 or later, so 3 entries come back.
		assertEquals(3, manifest.getAllEntriesAtTime(9, 3000, 10).size());
		// The last audio chunk stops at 6 * 1000.
		assertEquals(6000, manifest.getDvrTime(8));
		// before the first state entry the first one still describes the stream
		assertEquals(0, manifest.getCodecEntryForTime(-100).getIndex());
	}

	@Test
	public void purgeKeepsTheLastStateEntryBeforeThePurgeTime()
	{
		IDvrManifest manifest = recorded();
		DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(3500);
		List<DvrManifestEntry> purged = manifest.purgeEntries(group);

		// chunks 0..2 of each track end before 3.5 s; of the time maps only the one at 0 goes
		assertEquals(7, purged.size());
		// Chunk 2 is gone, while chunk 3, which stops at 4000, stays under its old index.
		assertNull(manifest.getDvrEntryByIndex(9, 2));
		assertEquals(3, manifest.getDvrEntryByIndex(9, 3).getIndex());
		assertEquals(1, manifest.getAllEntries(IDvrManifest.TIME_MAP_TYPE).size());
		// The codec and onMetadata entries at 0 stay, since each is the last of its kind before
		// 3500.
		assertTrue(manifest.hasCodecData());
		assertTrue(manifest.hasOnMetadata());
		// A second request for the same time finds nothing left to purge.
		assertTrue(manifest.getEntriesToPurge(3500).isEmpty());
	}

	@Test
	public void channelPurgeKeepsTheRetainedEntries()
	{
		DvrChannelManifest channel = new DvrChannelManifest(9, false, 10, 2);
		for (int i = 5; i < 25; i++)
			channel.addToManifest(new DvrManifestChunkEntry(9, i, i * 1000, (i + 1) * 1000, new DvrChunkArtifact("g0", "v" + i, 1000)));

		// the playlist starts at 13: the ten before it (3..12) are kept, and none is stored below them
		assertTrue(channel.purge(12).isEmpty());
		assertEquals(5, channel.getAllEntries().get(0).getIndex());

		// the playlist starts at 18: 5..7 go, 8..17 are kept
		assertEquals(3, channel.purge(17).size());
		assertEquals(8, channel.getAllEntries().get(0).getIndex());
	}

	@Test
	public void importedEntriesContinueTheIndexes()
	{
		IDvrManifest store = new DvrInternalManifest();
		// Importing into an empty store takes all six chunks per track. The next indexes go one
		// past the highest imported: chunks 0..5 give 6, and the single metadata and codec entries
		// give 1.
		store.importManifest(recorded(), false);
		assertEquals(6, store.getAllEntries(9).size());
		assertEquals(6, store.getNextChunkIndex());
		assertEquals(1, store.getNextMetadataIndex());
		assertEquals(1, store.getNextCodecIndex());
	}
}
