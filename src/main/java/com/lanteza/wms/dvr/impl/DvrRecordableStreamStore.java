/*
 * Stream store that can both record and play, keeping its chunks on a file system placed under a
 * per-stream container path. initializeStorageSystem builds that file system and a manifest writer
 * over it, createManifest wraps the writer in a persisted manifest, and chunks are read back by
 * artifact path. Purged entries have their files deleted, then the manifests of the containers
 * they lived in are purged. The purge controller comes from DvrPurgeControllerFactory using the
 * configured class name.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	/**
	 * Makes initializeStorageSystem run its work only once per store.
	 */
	protected boolean storageSystemInitialized;
	protected String streamContainer;
		
	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
				
		canRecord = true;
		canPlay = true;
		
		// The container is fixed once here, so every later file-system path for this stream sits
		// under it.
		streamContainer = initStreamContainer(this.dvrManager.getApplicationInstance(), streamName);
	}
	
	@Override
	public void init()
	{
		super.init();
	}
	
	protected void initializeStorageSystem()
	{
		if (!storageSystemInitialized)
		{
			IApplicationInstance appInstance = dvrManager.getApplicationInstance();
			// The file system must exist before the manifest writer, because the writer is handed
			// it.
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), streamContainer);		
			manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, fileSystem, this);
			// A failed create is only logged; the store still counts as initialized and later
			// writes go to a file system that may not exist.
			if (!fileSystem.doesFileSystemExist())
			{
				if (!fileSystem.createFileSystem())
				{
                    String errStr = String.format(Base64.valueOf("", 21 + 88), FileChunk.copyValueOf(35 - 40, ""), getContextStr(), fileSystem);
					WMSLoggerFactory.getLogger(logClass).error(errStr);
				}
			}
			storageSystemInitialized = true;
		}
	}
	
	protected void initPurgeController()
	{
		purgeController = DvrPurgeControllerFactory.createInstance(this, purgeControlClass);
	}
	
	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		String streamNameAlias = normalizeStreamName(streamName);
		
		// For context "ctx" and normalized name "live1" the result is "ctx", the separator, then
		// "live1".
		return appInstance.getContextStr() + IDvrFileSystem.separator + streamNameAlias;
	}
    
    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrManifestChunkEntry)
    {
    	DvrChunk chunk = null;
		DvrChunkArtifact artifact = dvrManifestChunkEntry.getDvrArtifact();
		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		chunk = DvrChunkReaderUtils.retrieveChunk(this, appInstance, artifact.getPath());
    	return chunk;
    }

	public void createManifest()
	{
		// Relies on manifestWriter having been set by initializeStorageSystem.
		manifest = new DvrPersistedManifest(this, manifestWriter);
		manifest.initialize();
	}
	
	/**
	 * A null collection leaves the set unchanged; the set is sorted and keeps each container once.
	 */
	protected void getUniqueContainerSet(SortedSet<String> uniqueContainerSet, Collection<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		
		for(DvrManifestEntry entry : entries)
			addUniqueContainer(uniqueContainerSet, entry);
	}

	protected void addUniqueContainer(SortedSet<String> uniqueContainerSet, DvrManifestEntry entry)
	{
		// Only chunk entries carry an artifact, so any other entry type adds nothing.
		if (entry == null || !(entry instanceof DvrManifestChunkEntry))
			return;
		
		DvrChunkArtifact dvrArtifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
		if (dvrArtifact != null)
			uniqueContainerSet.add(dvrArtifact.container);
	}
	
	protected void removeArtifacts(Collection<DvrManifestEntry> purgeEntries)
	{
		// With nothing to purge, or no file system yet, no file is touched and no manifest is
		// purged.
		if (purgeEntries == null || purgeEntries.isEmpty() || fileSystem == null)
			return;

		// Containers are gathered first so each one's manifests are purged once, even when many
		// purged chunks share it; entries in "b", "a", "b" give the set {"a", "b"}.
		SortedSet<String> uniquePurgeContainersSet = new TreeSet<String>();
		getUniqueContainerSet(uniquePurgeContainersSet, purgeEntries);

		for (DvrManifestEntry entry : purgeEntries)
		{
			if (entry == null)
				continue;

			if (!(entry instanceof DvrManifestChunkEntry))
				continue;
			
			DvrChunkArtifact dvrArtifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			fileSystem.delete(dvrArtifact.getPath());
		}

		// Runs after all chunk files are deleted, on the gathered containers only.
		manifestWriter.purgeIndividualManifests(uniquePurgeContainersSet);
	}
	
	@Override
	public String toString()
	{
		// Shows the stream name and properties in a fixed format.
		return String.format(FileChunk.copyValueOf(116 + 74, ""), Base64.valueOf("", 45 * 63), streamName, properties);
	}
}
