package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * Manifest that attempts to persist the manifests to disk at stategic points.  For instance the main manifest is persisted on initialize and refresh, 
 * and entries are added to the manifest on record creation.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	//=====================================================
	// Declarations
	//=====================================================
	/** persister for entries */
	protected IDvrManifestPersister manifestWriter;
	
	/**
	 * Default constructor.
	 * @param provider
	 */
	public DvrPersistedManifest(DvrStreamStoreBase provider, IDvrManifestPersister manifestWriter)
	{
		// initialize the main members
		super(provider);
		
		// member variabel
		this.manifestWriter = manifestWriter; 
	}
	
	@Override
	public void initialize()
	{
		// initialize the base class
		super.initialize();
	
		// persist the manifest to disk
		if (manifestWriter != null)
		{
			manifestWriter.persistMainManifest();
		}
	}
	
	@Override
	public void refreshManifest()
	{
		// refresh the manifest
		super.refreshManifest();
		
		// write the manifest to disk
		if (manifestWriter != null)
		{
			manifestWriter.persistMainManifest();
		}
	}
	
	@Override
	public void addToManifest(List<DvrManifestEntry> manifestEntryRecordList)
	{	
		// add entries to manifest
		super.addToManifest(manifestEntryRecordList);
		
		// persist
		if (manifestWriter != null)
		{
			manifestWriter.persistManifestRecord(manifestEntryRecordList);
		}
	}
	
	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeGroup)
	{
		// purge entries from the super manifeset implementation
		List<DvrManifestEntry> removedEntries = super.purgeEntries(purgeGroup);
		
		// persist
		if (manifestWriter != null)
		{
			manifestWriter.persistMainManifest();
		}		
		
		// return list
		return removedEntries;
	}	
	
	
}
