/*
 * Contract for one recording version of a stream, holding its manifest, file system, chunker and
 * purge controller, together with flags for what it may do. The player adapter reads its channels,
 * its manifest and its closest-time lookup. The purge controller reads its manager, name and
 * manifest, and can purge it directly.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One versioned recording of a stream: its manifest, its chunks and its recording state.
 */
public interface IDvrStreamStore
{
	public void init();

	public void shutdown();

	public void reset();

	public String getStreamName();

	public String getContextStr();

	public IDvrStreamManager getDvrManager();

	public IDvrManifest getManifest();

	public IDvrFileSystem getFileSystem();

	public IDvrChunker getChunker();

	public IDvrPurgeController getPurgeController();

	public WMSProperties getProperties();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecording();

	public boolean isRecordingPaused();

	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	public void storeChunks(int videoChunkDuration, DvrPacketHolder videoHolder, int audioChunkDuration, DvrPacketHolder audioHolder, int dataChunkDuration, DvrPacketHolder dataHolder);

	public void storeOnMetadata(long delta, AMFPacket metaPacket);

	public void addManifestEntries(List<DvrManifestEntry> indexEntries);

	/**
	 * Used by DvrPurgeControllerBase when the store has no manager to go through.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup manifestEntryRangeGroup);

	public DvrChunk getDvrChunkAtTime(int type, long time);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	public DvrManifestEntry getDvrEntryByIndex(int type, int index);

	public List<DvrManifestEntry> getAllEntriesAtTime(int channelType, long time, int maximumChunks);

	/**
	 * The player adapter passes 9 or 8 from getMainType here to snap a start time to a chunk time.
	 */
	public long calculateClosestTime(int channelType, long absTimeMs);
}
