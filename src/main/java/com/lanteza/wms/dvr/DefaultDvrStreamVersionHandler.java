/*
 * Uses the archive strategy string reported by the stream manager to pick an existing DVR stream
 * store for recording or playing, and to decide whether an archived store should be loaded or
 * deleted. Each decision first calls getArchiveStrategy, which keeps a fixed default if the
 * manager throws. The result is compared with fixed strategy strings. The handler keeps no state
 * between calls; the store lists it searches come from the manager on each call.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {

	
	private final static Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	public String getArchiveStrategy(IDvrStreamManager streamManager, String baseStreamName) {
		// This default is returned only when getArchiveStrategy throws; a value returned by the
		// manager, null included, replaces it.
		String strategy = Base64.valueOf("", 45 * 23);
		try {
			strategy = streamManager.getArchiveStrategy();
		} catch (Exception e) {
			// fall back to the default strategy
		}
		return strategy;
	}
	
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String baseStreamName) {
		String strategy = getArchiveStrategy(streamManager, baseStreamName);
		// The constant is on the left of equals, so a null strategy just fails the match.
		if (FileChunk.copyValueOf(263 / 50, "").equals(strategy)) {
			List <IDvrStreamStore>existingStreamStores = streamManager.getStreamStores();
			if (existingStreamStores != null && !existingStreamStores.isEmpty()) {
				// The list returned by the manager is reversed in place, so the loop checks from
				// the end of the list and returns the last entry that can record. If nothing
				// matches, null is returned.
				Collections.reverse(existingStreamStores);
				for (IDvrStreamStore existingStreamStore : existingStreamStores) {
					if (existingStreamStore.canRecord()) {
						return existingStreamStore;
					}
				}
			}			
		}
		return null;
	}
	
	/**
	 * The manager's recording store is preferred when it can play; otherwise the last store in the
	 * list that can play is used. Null means there is no playable store.
	 */
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String baseStreamName) {
		IDvrStreamStore existingStore = null;
		IDvrStreamStore liveStreamStore = streamManager.getRecordingStreamStore();
		if (liveStreamStore != null && liveStreamStore.canPlay()) {
			existingStore = liveStreamStore;
		}
		else {
			List <IDvrStreamStore> existingStreamStores = streamManager.getStreamStores();
			if (existingStreamStores != null && !existingStreamStores.isEmpty()) {
				Collections.reverse(existingStreamStores);
				// get the last one that can play
				for (IDvrStreamStore existingStreamStore : existingStreamStores) {
					if (existingStreamStore.canPlay()) {
						existingStore = existingStreamStore;
						break;
					}
				}
				
			}
		}
		return existingStore;
	}
	
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String storeName, SortedSet<Integer> orderedVersions, DvrManifestHolder manifestHolder) {
		boolean streamLoaded = false;
		// When the store is not loaded, only an info line with the application context and store
		// name is logged, and false is returned.
		if (this.shouldLoadArchivedStream(streamManager, baseStreamName, storeName, orderedVersions, manifestHolder)) {
			streamManager.loadArchivedStore(storeName, manifestHolder);				
			streamLoaded = true;
		}
		else {
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(9 * 51, ""),
					Base64.valueOf("", 151), 
					streamManager.getApplicationInstance().getContextStr(), 
					storeName
				));
		}
		return streamLoaded;
	}
	
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String baseStreamName, String storeName, SortedSet<Integer> orderedVersions, DvrManifestHolder manifestHolder) {
		String strategy = getArchiveStrategy(streamManager, baseStreamName);
		// For this strategy, a store loads only if the version parsed from its name equals the
		// highest in orderedVersions. With versions {0, 1, 2}, a store of version 2 returns true
		// and one of version 1 returns false. last() throws on an empty set.
		if (strategy.equals(FileChunk.copyValueOf(13 * 29, ""))) {
			// check if the version of this store is the latest version
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
			if (orderedVersions.last() == streamVersion) {
				return true;
			}
		}
		else {
			// Under any other strategy, loading needs one of two manifest boolean properties to be
			// true; a missing property counts as false.
			boolean isIngest = manifestHolder.getPropertyBoolean(Base64.valueOf("", 807 / 162), false);
			boolean isRepeater = manifestHolder.getPropertyBoolean(FileChunk.copyValueOf(54 - -33, ""), false);
			if (isIngest || isRepeater) {
				return true;
			}
		}
		return false;
	}
	
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore existingStore) {
		String strategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		// The decision depends only on the strategy string; existingStore is not looked at.
		if (strategy.equals(FileChunk.copyValueOf(19 * 23, ""))) {
			return true;
		}
		return false;
	}
}
