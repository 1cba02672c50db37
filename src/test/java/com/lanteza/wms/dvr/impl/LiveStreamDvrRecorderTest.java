package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.util.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Live packets go through the recorder's own packet handler (the code behind its licence check) into the
 * DVR stream manager and its recordable store. The class names and the store name that the configuration
 * and hidden strings would give are handed to the program's factories as the real class names.
 */
public class LiveStreamDvrRecorderTest
{
	private File dir;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("dvrtest").toFile();
	}

	@After
	public void tearDown()
	{
		FileUtils.deleteDirectory(dir);
	}

	/** Answers the named methods; every other method answers null, false or 0. */
	public static Object stub(Class<?> type, final Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return false;
				if (r == int.class)
					return 0;
				if (r == long.class)
					return 0L;
				return null;
			}
		});
	}

	public static IApplicationInstance appInstance()
	{
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getName", "dvrapp");
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getName", "_definst_");
		inst.put("getContextStr", "dvrapp/_definst_");
		inst.put("getApplication", stub(IApplication.class, app));
		inst.put("getProperties", new WMSProperties());
		inst.put("getDvrProperties", new WMSProperties());
		IApplicationInstance appInstance = (IApplicationInstance)stub(IApplicationInstance.class, inst);
		inst.put("getDvrApplicationContext", new DvrApplicationContext(appInstance));
		return appInstance;
	}

	/**
	 * The store as the manager builds it, with the class names the configuration would give. The manifest
	 * persister only where a test needs it: its file names are hidden, so it deletes the store's empty folder.
	 */
	static class Store extends DvrRecordableStreamStore
	{
		private boolean persist;

		Store(Manager manager, String name)
		{
			super(manager, name);
			persist = manager.persist;
		}

		@Override
		protected void initProperties()
		{
			super.initProperties();
			chunkMemoryCacheClass = DvrDefaultChunkMemoryCache.class.getName();
			purgeControlClass = DvrPurgeController.class.getName();
			if (persist)
				manifestPersisterClass = DvrManifestPersister.class.getName();
		}
	}

	/** A recorder's DVR manager with storage, as init() sets it up from the application's DVR settings. */
	public static class Manager extends DvrLiveStreamManager
	{
		boolean persist = false;

		public Manager(IApplicationInstance appInstance, File dir, int windowSeconds)
		{
			this.appInstance = appInstance;
			this.streamName = "live";
			this.isRecorder = true;
			this.hasStorage = true;
			this.dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
			this.dvrStorageDirectory = dir.getPath();
			this.dvrWindowSeconds = windowSeconds;
		}

		@Override
		protected IDvrStreamStore constructStreamStore(String storeName)
		{
			return new Store(this, storeName);
		}

		public IDvrStreamStore create(String storeName)
		{
			return createStreamStore(storeName);
		}

		/** What startRecording() does once it has the store's name (its name format is hidden). */
		public IDvrStreamStore record(String storeName)
		{
			IDvrStreamStore store = createStreamStore(storeName);
			assertTrue(store.startRecording());
			setRecordingStreamStore(store);
			setDefaultStreamingStore(store);
			return store;
		}
	}

	static AMFPacket packet(int type, long timecode, long delta, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.setDataBuffer(data);
		packet.setTimecodes(delta, timecode);
		return packet;
	}

	/** Records an H.264 + AAC stream of the given length: video every 40 ms with a key frame each second, AAC every 23 ms. */
	static void recordStream(Manager manager, long duration) throws Exception
	{
		recordStream(manager, duration, false);
	}

	/** The same, with withData a data packet after each key frame. */
	static void recordStream(final Manager manager, long duration, boolean withData) throws Exception
	{
		recordStream(manager, duration, withData, duration);
	}

	/** The same, with the audio ending at audioEnd. */
	static void recordStream(final Manager manager, long duration, boolean withData, long audioEnd) throws Exception
	{
		LiveStreamDvrRecorder recorder = new LiveStreamDvrRecorder()
		{
			{
				dvrManager = manager;
			}
		};
		recorder.init("live", "dvr", manager.getApplicationInstance(), null);
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getName", "live");
		s.put("getContextStr", "live");
		s.put("getPublishVideoCodecId", 7);
		s.put("getPublishAudioCodecId", 10);
		s.put("getStreams", new MediaStreamMap(manager.getApplicationInstance()));
		IMediaStream stream = (IMediaStream)stub(IMediaStream.class, s);
		recorder.internalStartStream(stream);

		Field f = LiveStreamDvrRecorder.class.getDeclaredField("packetHandler");
		f.setAccessible(true);
		DvrPacketHandler handler = (DvrPacketHandler)f.get(recorder);

		handler.handlePacket(stream, packet(8, 0, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		long nextVideo = 0;
		long nextAudio = 0;
		int frame = 0;
		while (nextVideo <= duration || nextAudio <= audioEnd)
		{
			if (nextVideo <= nextAudio || nextAudio > audioEnd)
			{
				boolean key = (frame % 25) == 0;
				byte[] data = {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 3, (byte)(key ? 0x65 : 0x41), (byte)frame, 7};
				handler.handlePacket(stream, packet(9, nextVideo, 40, data));
				if (withData && key)
					handler.handlePacket(stream, packet(18, nextVideo, 0, new byte[] {2, 0, 3, 'c', 'u', 'e', 5}));
				frame++;
				nextVideo += 40;
			}
			else
			{
				byte[] data = new byte[24];
				data[0] = (byte)0xAF;
				data[1] = 1;
				handler.handlePacket(stream, packet(8, nextAudio, 23, data));
				nextAudio += 23;
			}
		}
	}

	@Test
	public void liveStreamIsStoredAsChunksFoundByTimeAndIndex() throws Exception
	{
		Manager manager = new Manager(appInstance(), dir, 0);
		IDvrStreamStore store = manager.record("live.0");
		// the stream's onMetadata as the recorder hands it on (behind its licence check)
		byte[] metadata = {2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 8, 0, 0, 0, 0, 0, 0, 9};
		manager.storeOnMetadata(0, packet(18, 0, 0, metadata));
		recordStream(manager, 6000);

		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> video = manifest.getAllEntries(9);
		List<DvrManifestEntry> audio = manifest.getAllEntries(8);
		assertTrue("video chunks: " + video.size(), video.size() >= 4);
		assertTrue("audio chunks: " + audio.size(), audio.size() >= 4);
		assertTrue(manifest.hasTimeMapData());
		assertTrue(manifest.hasCodecData());
		assertArrayEquals(metadata, manifest.getMetadataEntryForTime(3000).getData());

		// one chunk a key frame interval, back to back on the DVR timeline
		for (int i = 1; i < video.size(); i++)
		{
			assertEquals(1000, video.get(i).getDuration());
			assertEquals(video.get(i - 1).getStopTimecode(), video.get(i).getStartTimecode());
		}

		DvrManifestEntry second = video.get(1);
		DvrChunk byIndex = store.getDvrChunkByIndex(9, second.getIndex());
		assertNotNull(byIndex);
		assertEquals(second.getStartTimecode(), byIndex.getDvrStart());
		DvrChunk byTime = store.getDvrChunkAtTime(9, second.getStartTimecode() + 500);
		assertNotNull(byTime);
		assertEquals(second.getStartTimecode(), byTime.getDvrStart());
		assertNull(store.getDvrChunkByIndex(9, 10000));
	}

	@Test
	public void entriesOutsideTheWindowArePurged() throws Exception
	{
		Manager manager = new Manager(appInstance(), dir, 3);
		manager.persist = true;
		IDvrStreamStore store = manager.record("live.0");
		// a chunk group folder, as recording makes them (their names are hidden: the chunks' paths name the store's folder)
		assertTrue(store.getFileSystem().createContainer("group"));
		recordStream(manager, 15000);

		// the purge runs once the DVR time passes its interval, dropping what ended before (time - window)
		long purgeTime = store.getPurgeController().getLastPurgeTime();
		assertTrue("purge time: " + purgeTime, purgeTime >= 7000);
		List<DvrManifestEntry> video = store.getManifest().getAllEntries(9);
		assertTrue(video.size() >= 3);
		assertTrue(video.get(0).getStopTimecode() >= purgeTime);
		assertTrue(video.get(0).getStartTimecode() < purgeTime);
		assertNull(store.getDvrChunkByIndex(9, 0));
		assertTrue(store.getManifest().getAllEntries(8).get(0).getStopTimecode() >= purgeTime);
		// the time map entry still maps what follows it
		assertEquals(1, store.getManifest().getAllEntries(IDvrManifest.TIME_MAP_TYPE).size());
	}

	@Test
	public void dataPacketsAreStoredWithTheirChunk() throws Exception
	{
		Manager manager = new Manager(appInstance(), dir, 0);
		IDvrStreamStore store = manager.record("live.0");
		recordStream(manager, 6000, true);

		List<DvrManifestEntry> data = store.getManifest().getAllEntries(18);
		List<DvrManifestEntry> video = store.getManifest().getAllEntries(9);
		assertTrue("data chunks: " + data.size(), data.size() >= 4);
		assertEquals(video.get(1).getStartTimecode(), data.get(1).getStartTimecode());
	}

	@Test
	public void videoGoesOnBeingStoredWhenTheAudioStops() throws Exception
	{
		Manager manager = new Manager(appInstance(), dir, 0);
		IDvrStreamStore store = manager.record("live.0");
		recordStream(manager, 12000, false, 2000);

		List<DvrManifestEntry> video = store.getManifest().getAllEntries(9);
		long stop = video.get(video.size() - 1).getStopTimecode();
		assertTrue("video stored up to " + stop, stop >= 10000);
		for (int i = 1; i < video.size(); i++)
			assertEquals(video.get(i - 1).getStopTimecode(), video.get(i).getStartTimecode());
	}
}
