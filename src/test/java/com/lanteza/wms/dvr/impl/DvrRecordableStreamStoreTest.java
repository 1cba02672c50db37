package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A recording store loaded back from what an earlier recording left in its folder. (Chunk files themselves
 * can't be written or read here: the file modes the chunk writer and reader open them with are hidden.)
 */
public class DvrRecordableStreamStoreTest
{
	private File dir;
	private IApplicationInstance appInstance;
	private LiveStreamDvrRecorderTest.Manager manager;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("dvrstore").toFile();
		appInstance = LiveStreamDvrRecorderTest.appInstance();
		manager = new LiveStreamDvrRecorderTest.Manager(appInstance, dir, 0);
	}

	@After
	public void tearDown()
	{
		FileUtils.deleteDirectory(dir);
	}

	private static void write(IDvrFileSystem fs, String name, String text) throws Exception
	{
		FileOutputStream os = new FileOutputStream(fs.getAbsolutePath(name));
		os.write(text.getBytes("UTF-8"));
		os.close();
	}

	@Test
	public void archivedStoreIsLoadedFromItsManifests() throws Exception
	{
		// what an earlier recording left in its folder
		IDvrFileSystem archive = DvrFileSystemFactory.createInstance(appInstance, DvrDefaultFileSystem.class.getName(), dir.getPath(),
				appInstance.getContextStr() + IDvrFileSystem.separator + "live.1");
		assertTrue(archive.createFileSystem());
		write(archive, DvrManifestUtils.MAIN_MANIFEST_NAME, "<DvrManifest><Version>1</Version></DvrManifest>");
		assertTrue(archive.createContainer("g0"));
		write(archive, "g0" + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName("g0"),
				"<DvrEntry index=\"0\" type=\"9\" start=\"0\" stop=\"2000\" size=\"100\" artifact=\"v0\"/>\n"
				+ "<DvrEntry index=\"1\" type=\"9\" start=\"2000\" stop=\"4000\" size=\"100\" artifact=\"v1\"/>\n"
				+ "<DvrEntry index=\"0\" type=\"998\" start=\"0\" packetTime=\"500\" utcTime=\"1700000000000\"/>\n"
				+ "garbage\n");

		IDvrStreamStore loaded = manager.loadArchivedStore("live.1", new DvrManifestHolder());
		IDvrManifest manifest = loaded.getManifest();
		assertEquals(2, manifest.getAllEntries(9).size());
		DvrManifestChunkEntry entry = (DvrManifestChunkEntry)manifest.getDvrEntryAtTime(9, 2500);
		assertEquals(1, entry.getIndex());
		assertEquals("g0", entry.getDvrArtifact().container);
		assertEquals("v1", entry.getDvrArtifact().artifact);
		assertEquals(1, manifest.getAllEntries(IDvrManifest.TIME_MAP_TYPE).size());
		assertNull(manifest.getDvrEntryByIndex(9, 2));
		// recording into it goes on after the loaded chunks
		assertEquals(2, manifest.getNextChunkIndex());
		assertEquals(4000, manifest.getDvrTime(9));
	}
}
