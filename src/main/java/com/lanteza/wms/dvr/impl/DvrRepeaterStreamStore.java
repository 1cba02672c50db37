/*
 * Play-only stream store for repeated streams: it sets canRecord to false and leaves storage, the
 * purge controller, chunk retrieval and artifact removal as no-ops. Its manifest is a
 * DvrRepeaterManifest, built and initialized by createManifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	public DvrRepeaterStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		
		canRecord = false;
		canPlay = true;		
	}
	
	@Override
	public void init()
	{
		super.init();
	}
	
	protected void initializeStorageSystem()
	{
		// nothing to do
	}
	
	protected void initPurgeController()
	{
		// nothing to do
	}
	
	/**
	 * No chunk is ever held locally, so every lookup from the store returns null.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrManifestChunkEntry)
	{
		return null;
	}
	
	public void createManifest()
	{
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}

	/**
	 * No files are kept locally, so purging has nothing to delete.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> purgeEntries)
	{
		// nothing to do
	}

	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("", 43 * 5), FileChunk.copyValueOf(54 + 38, ""), streamName, properties);
	}
}
