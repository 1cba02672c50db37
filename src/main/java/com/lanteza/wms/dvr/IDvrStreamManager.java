/*
 * Contract for the object that owns all versioned stores of one base stream name. It tracks which
 * store records and which one plays by default, and routes stored chunks, manifest changes and
 * repeater items. The player adapter and purge controller in this package rely on it for the
 * default store, the version handler, the window size, the chunk minimum and purging.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

/**
 * Manages the versioned DVR stores of one stream: which one records, which one plays, and the entries
 * handed on to repeaters.
 */
public interface IDvrStreamManager
{
	public IApplicationInstance getApplicationInstance();

	public String getContextStr();

	public WMSProperties getProperties();

	public String getStreamBaseName();

	public String getArchiveStrategy();

	public String getDvrStorageDir();

	public String getDvrFileSystemClass();

	/**
	 * Read by DvrPurgeControllerBase.init and multiplied by 1000 to give a window in milliseconds;
	 * a value of 0 or less turns purging off there.
	 */
	public int getDvrStorageWindowSeconds();

	/**
	 * DvrPlayerAdapterBase.isPlaylistReady requires at least this many entries from the aligned
	 * start.
	 */
	public int getMinimumAvailableChunks();

	public String getEncryptionRepeaterSharedSecret();

	/**
	 * determineStreamVersion falls back to this handler when no default streaming store is set,
	 * and it checks the handler for null first.
	 */
	public IDvrStreamVersionHandler getStreamVersionHandler();

	public IDvrStreamStore getStreamStore(String streamName);

	public List<IDvrStreamStore> getStreamStores();

	public IDvrStreamStore getRecordingStreamStore();

	public void setRecordingStreamStore(IDvrStreamStore streamStore);

	public IDvrStreamStore getDefaultStreamingStore();

	public void setDefaultStreamingStore(IDvrStreamStore streamStore);

	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder dvrManifestHolder);

	public IDvrStreamStore startRecording();

	public IDvrStreamStore stopRecording();

	public boolean isRecording();

	public void storeChunks(int videoCodecId, DvrPacketHolder videoPacketHolder, int audioCodecId, DvrPacketHolder audioPacketHolder, int dataCodecId, DvrPacketHolder dataPacketHolder);

	public void storeOnMetadata(long time, AMFPacket packet);

	public void resetStream();

	public void touch(long timeNow);

	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries);

	/**
	 * Called by the purge controller with its store's stream name and the range group taken from
	 * the manifest.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup);

	public void initialManifest(String streamName, IDvrManifest manifest);

	public void getInitialRepeaterItems(List<DvrRepeaterHolder> holders);

	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders, long lastSeqNum);

	public void notifyTimeReset(IDvrStreamStore streamStore, long fromTimecode, long firstTimecode, long toTimecode, long newTimecode);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem fileSystem, boolean success);
}
