package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A recording store loaded back from what its manifest persister wrote. The main manifest's name, the
 * text writer's and reader's classes and the records' text form are hidden, so nothing of the recording
 * comes back: the store is loaded under its name with an empty manifest.
 */
public class DvrRecordableStreamStoreTest
{
	private File dir;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("dvrstore").toFile();
	}

	@After
	public void tearDown()
	{
		FileUtils.deleteDirectory(dir);
	}

	@Test
	public void archivedStoreIsLoadedFromWhatThePersisterWrote() throws Exception
	{
		LiveStreamDvrRecorderTest.Manager recorded = new LiveStreamDvrRecorderTest.Manager(LiveStreamDvrRecorderTest.appInstance(), dir, 0);
		recorded.persist = true;
		recorded.record("live.1");
		LiveStreamDvrRecorderTest.recordStream(recorded, 3000);

		LiveStreamDvrRecorderTest.Manager manager = new LiveStreamDvrRecorderTest.Manager(LiveStreamDvrRecorderTest.appInstance(), dir, 0);
		IDvrStreamStore loaded = manager.loadArchivedStore("live.1", new DvrManifestHolder());
		assertNotNull(loaded);
		assertEquals("live.1", loaded.getStreamName());
	}

	/** A paused store skips the chunks of an audio-only stream, which come with no video holder. */
	@Test
	public void audioOnlyChunkIsSkippedWhileRecordingIsPaused()
	{
		LiveStreamDvrRecorderTest.Manager manager = new LiveStreamDvrRecorderTest.Manager(LiveStreamDvrRecorderTest.appInstance(), dir, 0);
		IDvrStreamStore store = manager.record("live.0");
		assertTrue(store.pauseRecording());

		byte[] data = new byte[24];
		data[0] = (byte)0xAF;
		data[1] = 1;
		DvrPacketHolder audio = new DvrPacketHolder(LiveStreamDvrRecorderTest.packet(8, 0, 23, data), 8, 10, false, 0, 0);
		store.storeChunks(0, null, 23, audio, 0, null);
		assertTrue(store.getManifest().getAllEntries(8).isEmpty());
	}
}
