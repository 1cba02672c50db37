package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * The DVR Manifest drives all the functionality of {@link IDvrStreamManager}. It is used both as the main form
 * of role determination but it informs either an external or internal player how to manage the playback of both
 * recording and live streams. This is the primary data manager used for all dvr operations.
 */
public interface IDvrManifest
{
	public static final int ON_METADATA_TYPE = 0;
	public static final int CODEC_TYPE = 999;
	public static final int TIME_MAP_TYPE = 998;
	
	public static final String MANIFEST_TAGNAME_CAN_RECORD = "CanRecord";
	public static final String MANIFEST_TAGNAME_CAN_PLAY = "CanPlay";
	public static final String MANIFEST_TAGNAME_HAS_ENCRYPTION = "HasEncryption";
	public static final String MANIFEST_TAGNAME_CHUNK_GROUPING = "ChunkGrouping";
	public static final String MANIFEST_TAGNAME_PURGE_TIME = "PurgeTime";
	public static final String MANIFEST_TAGNAME_CURRENT_TIME = "CurrentTime";

	/**
	 * Initializes the structures for DVR use. 
	 */
	void initialize();	
	
	/**
	 * Forces the current DVR Manifest to be updated with the values set within the streaming manager and the associated modules.
	 */
	void refreshManifest();

	/**
	 * Add a list of {@code DvrManifestEntry} objects to the manifest to be indexed for later searching. DvrManifestEntry
	 * is the primary way DVR conveys information to the Player. 
	 * 
	 * @param col 
	 *         the collection of {@code DvrManifestEntry} objects to add into the manifest.
	 */
	void addToManifest(List<DvrManifestEntry> col);
	
	/**
	 * Returns a list of {@code DvrManifestEntry} objects that match the report type.
	 * 
	 * @param reportType
	 *         the report type either DvrManifestEntry.Video, DvrManifestEntry.Audio, or DvrManifestEntry.Data.
	 * 
	 * @return 
	 *       all entries the match report type.
	 */
	List<DvrManifestEntry> getAllEntries(final int reportType);
	
	/**
	 * Gets all entries of the specified type (video, audio, data). The entries are in key value pairs with the key being
	 * the entry key (index) and the value being the DvrManifestEntry.
	 * 
	 * @param reportType
	 *         the type of entries to grab.
	 * 
	 * @return
	 *        the map of all entries that match the specified report type.
	 */
	Map<Integer, DvrManifestEntry> getAllEntriesMap(final int reportType);
	
	/**
	 * Returns all manifest entries that lie within the specified {@code DvrManifestEntryRange} range. A manifest entry
	 * is included in the return value if the entry time is within the range from [indxStart, indxEnd].
	 * 
	 * @param range
	 *        the {@code DvrManifestEntryRange} range to check for intersection with the current entries.
	 *        
	 * @return
	 *       the list of matching entries.
	 */
	List<DvrManifestEntry> getAllEntriesInRange(DvrManifestEntryRange range);
	
	/**
	 * Retrieves the DvrManifestEntry representing the AV chunk closest to the specified time.
	 * 
	 * @param reportType
	 *         the type of report to search in.
	 * @param time
	 *         the time to search for.
	 * 
	 * @return
	 *        the found entry.
	 */
	DvrManifestEntry getDvrEntryAtTime(int reportType, long time); 
	
	/**
	 * Retrieves the DvrManifestEntry at the specified index.
	 * 
	 * @param reportType
	 *         the type of report to get the DvrManifestEntry from.
	 * @param dvrIndex
	 *         the index corresponding to the DvrManifestEntry.
	 * 
	 * @return
	 *        the found DvrManifestEntry.
	 */
	DvrManifestEntry getDvrEntryByIndex(int reportType, int dvrIndex);
	
	/**
	 * Calculates the set of DvrManifestEntry range that belong to the same track and need to be purged.
	 * 
	 * @param timeToPurge
	 *        the time at which all older lower entries must be purged.
	 * 
	 * @return
	 *        the newly generated DvrManifestEntryRangeGroup consisting of all the entry ranges that need to be purged.
	 */
	DvrManifestEntryRangeGroup getEntriesToPurge(long timeToPurge);
	
	/**
	 * Actually purges the specified entries and returns the list of entries purged from the manifest.
	 * 
	 * @param manifestRangeGroup
	 *        the manifest range group getting purged.
	 * @return
	 *        the list of {@code DvrManifestEntry} objects purged from the manifest.
	 */
	List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup manifestRangeGroup);
	
	/**
	 * Returns the meta data entry that is closest to the specified time stamp. 
	 * 
	 * @param sessionTime
	 *        the session time to retrieve the on metadata. 
	 * 
	 * @return
	 *    the closest metadata entry to the specified sessionTime.
	 */
	DvrManifestOnMetadataEntry getMetadataEntryForTime(long sessionTime);
	
	/**
	 * Returns the codec entry that is closest to the specified time stamp. 
	 * 
	 * @param sessionTime
	 *        the session time to retrieve the codec information for. 
	 * 
	 * @return
	 *    the closest codec entry to the specified sessionTime.
	 */
	DvrManifestCodecEntry getCodecEntryForTime(long sessionTime);
	
	/**
	 * Returns the number of entries for the specified report type that are located at the specified time. This number is necessary to determine the number of 
	 * chunks to use for a given playlist index.
	 * 
	 * @param reportType
	 *        the report type to get the number of entries from.
	 * @param sessionTime
	 *        the session time for which the number of entries at that time is desired.
	 * 
	 * @return
	 *    the number of entries located at the specified time for the specified report type.
	 */
	int getPlaylistNumberEntriesAtTime(final int reportType, long sessionTime);
	
	/**
	 * Returns the DvrManifestEntry for reportType that is at or nearest to sessionTime. Returns all streams that are present
	 * between sessionTime and sessionTime + entry duration. This matches the entry.
	 * 
	 * @param reportType
	 *        the report type to get the manifest entry for. 
	 * @param sessionTime
	 *        the session number which must be used for finding the entry.
	 * @return
	 *   the found DvrManifestEntry 
	 */
	List<DvrManifestEntry> getPlaylistEntriesAtTime(final int reportType, long sessionTime);
	
	/**
	 * Returns the playlist entries for reportType starting at sessionTime, limited by chunkCount.
	 * 
	 * @param reportType
	 *        the report type to get the manifest entries for.
	 * @param sessionTime
	 *        the session time which must be used for finding the entries.
	 * @param chunkCount
	 *        the number of chunks.
	 * @return
	 *   the found entries.
	 */
	List<DvrManifestEntry> getPlaylistEntriesAtTime(final int reportType, long sessionTime, int chunkCount);
	
	/**
	 * Retrieves a list of DvrManifestEntry beginning with the specified time and continuing as specified by reportType.
	 * For example, if reportType is DvrReportEntry.Video then return all video
	 * entries at the specified time but also all data entries that occur between currentTime and currentTime + videoDuration.
	 * Audio is handled similarly to video.
	 * 
	 * @param reportType
	 *       the report type either video, audio, or data.
	 * @param sessionTime
	 *      the time to start at.
	 * @param chunkCount
	 *      the number of chunks.
	 * 
	 * @return
	 *     the list of entries meeting that criteria.
	 */
	List<DvrManifestEntry> getAllEntriesAtTime(final int reportType, long sessionTime, int chunkCount);
	
	/**
	 * Retrieves a list of DvrManifestEntry beginning with the specified time.
	 * 
	 * @param reportType
	 *       the report type either video, audio, or data.
	 * @param dvrStartTime
	 *      the time to start at.
	 * 
	 * @return
	 *     the list of entries meeting that criteria.
	 */
	List<DvrManifestEntry> getAllEntriesAtTime(final int reportType, long dvrStartTime);
	
	/**
	 * If data is present then returns the data time, otherwise depending on preference returns audio if present 
	 * or video if present. If a time map is present, then automatically use the current time mapping reference.
	 * 
	 * @param sessionTime
	 *     the dvr time for which the time stamp is desired.
	 * 
	 * @return
	 *   the real time reference associated with the specified dvr time.
	 */
	long getDvrTime(int sessionTime);

	/**
	 * Retrieves the last manifest entry index for the specified report type.
	 * 
	 * @param reportType
	 *       the particular report type either video, audio, or data.
	 */
	int getLastIndex(int reportType);

	/**
	 * Retrieves next available report index to be used for inserting a new entry.
	 * 
	 * @return
	 *    the next unused manifest index.
	 */
	int getNextChunkIndex();

	int getNextMetadataIndex();

	int getNextCodecIndex();

	int getNextTimeMapIndex();

	DvrChannelManifest getManifestChannel(int dvrReportType);
	
	/**
	 * Takes another manifest object and attempts to merge it with itself.
	 * 
	 * @param externManifest
	 *    the manifest instance to combine with this manifest.
	 * 
	 * @param baseOnsTime
	 *    the value when set to true will rebase on the another manifest instance.
	 */
	void importManifest(IDvrManifest externManifest, boolean baseOnsTime);
	
	long calculateClosestTime(int dvrReportType, long dvrStartTime);
	
	/**
	 * @return
	 *   true if manifest has any video data.
	 */
	boolean hasVideo();
	
	/**
	 * @return
	 *      true if the manifest has any audio data.
	 */
	boolean hasAudio();
	
	/**
	 * @return
	 *     true if the manifest has data data.
	 */
	boolean hasData();
	
	boolean hasOnMetadata();
	
	boolean hasCodecData();
	
	boolean hasTimeMapData();

	byte[] serialize(boolean fourByteAligned);

	void deserialize(byte[] data);
}
