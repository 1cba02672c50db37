/*
 * Callbacks called before and after each chunk addition and each purge; the purge callbacks get
 * the range group, and the one after the purge also gets the entries removed.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Told about chunks added to and purged from a DVR store.
 */
public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamManager dvrStreamManager, DvrStreamStoreBase dvrStreamStore);

	public void postChunkAdded(IDvrStreamManager dvrStreamManager, DvrStreamStoreBase dvrStreamStore);

	public void preChunksPurged(IDvrStreamManager dvrStreamManager, DvrStreamStoreBase dvrStreamStore, DvrManifestEntryRangeGroup rangeGroup);

	public void postChunksPurged(IDvrStreamManager dvrStreamManager, DvrStreamStoreBase dvrStreamStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries);
}
