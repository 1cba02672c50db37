/*
 * Fills stores by hand with two-second video chunks on track 9 and asks the Cupertino adapter
 * about them. Each test gets a fresh temporary storage folder and a manager with a zero-second
 * window, and tearDown removes the folder again.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorderTest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the HTTP player adapters ask of a DVR store: is a playlist ready, which version plays, at what bitrate.
 * The entries reach the stores as a repeater's do, through the stream manager.
 */
public class DvrPlayerAdapterBaseTest
{
	private File dir;
	private LiveStreamDvrRecorderTest.Manager manager;
	private IDvrPlayerAdapter adapter = new DvrPlayerAdapterCupertino();

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("dvrplay").toFile();
		manager = new LiveStreamDvrRecorderTest.Manager(LiveStreamDvrRecorderTest.appInstance(), dir, 0);
	}

	@After
	public void tearDown()
	{
		FileUtils.deleteDirectory(dir);
	}

	private void addVideoChunks(String storeName, int from, int to, int size)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = from; i < to; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, (i + 1) * 2000, new DvrChunkArtifact("g0", "v" + i, size)));
		manager.addManifestEntries(storeName, entries);
	}

	@Test
	public void playlistIsReadyWithTheMinimumOfChunksFromTheStartTime()
	{
		IDvrStreamStore store = manager.record("live.0");
		assertFalse(adapter.isPlaylistReady(store, 0));
		addVideoChunks("live.0", 0, 2, 500);
		// Two chunks from the start are not enough; four chunks, after the next add, are.
		assertFalse(adapter.isPlaylistReady(store, 0));
		addVideoChunks("live.0", 2, 4, 500);
		assertTrue(adapter.isPlaylistReady(store, 0));
		// Time 1500 lies in chunk 0, so all four chunks still count from there.
		assertTrue(adapter.isPlaylistReady(store, 1500));
		// Time 4500 lies in chunk 2, which leaves only chunks 2 and 3.
		assertFalse(adapter.isPlaylistReady(store, 4500));
	}

	@Test
	public void bitrateIsTheChunkBytesOverTheirDuration()
	{
		IDvrStreamStore store = manager.record("live.0");
		addVideoChunks("live.0", 0, 4, 25000);
		// 4 x 25000 bytes over 8000 ms gives 800000 bits in 8 s, which is 100000 bits per second.
		assertEquals(100000, adapter.calcBitrate(store, 9, 0));
		// Track 8 has no chunks, which gives 0.
		assertEquals(0, adapter.calcBitrate(store, 8, 0));
	}

	@Test
	public void versionAskedForPlaysWhenTheManagerHasIt()
	{
		manager.create("live.0");
		manager.record("live.1");
		Map<String, String> versions = new HashMap<String, String>();
		// With no version asked for, the adapter picks the store that record() made the default.
		assertEquals("live.1", adapter.determineStreamVersion(manager, versions, "live"));
		versions.put("live", "live.0");
		assertEquals("live.0", adapter.determineStreamVersion(manager, versions, "live"));
		versions.put("live", "live.7");
		// A version the manager does not hold falls back to that same default.
		assertEquals("live.1", adapter.determineStreamVersion(manager, versions, "live"));
	}
}
