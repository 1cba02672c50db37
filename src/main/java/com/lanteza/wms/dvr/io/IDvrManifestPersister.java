/*
 * Saves a DVR store's manifests once init has bound an application, file system and store: one
 * call saves the main manifest, one saves a list of entries, and one removes the manifests of the
 * named containers.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

/**
 * Writes a store's manifest to its file system: the main manifest and the manifest of each chunk group.
 */
public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);

	public void persistMainManifest();

	public void persistManifestRecord(List<DvrManifestEntry> manifestEntryRecordList);

	public void purgeIndividualManifests(SortedSet<String> containerList);
}
