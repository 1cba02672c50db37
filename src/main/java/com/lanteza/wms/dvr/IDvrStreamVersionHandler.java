/*
 * Decides, per base stream name, which existing store to record into or play. It also decides
 * whether an archived store found in storage is taken on, given its ordered versions and manifest,
 * and whether an archived store should be deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which versioned store of a stream is recorded into, played, loaded or deleted.
 */
public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String baseStreamName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String baseStreamName);

	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String storeName, SortedSet<Integer> orderedVersions, DvrManifestHolder manifestHolder);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore existingStore);
}
