/*
 * Names of application properties that configure DVR recording and playback, most paired with a
 * default, plus packetizer, recorder and storage identifiers and storage strategy names. Because
 * it extends IDvrPrivateConstants, any implementer sees both sets of constants.
 */
package com.lanteza.wms.dvr;

/**
 * Constants for DVR
 */
public interface IDvrConstants extends IDvrPrivateConstants	
{
	/**
	 * Fixed identifiers for the DVR streaming packetizer, repeater, recorder and file storage.
	 */
	public static final String DVR_DEFAULT_STREAMER_PACKETIZER_ID = "dvrstreamingpacketizer";
	public static final String DVR_DEFAULT_REPEATER_PACKETIZER_ID = "dvrstreamingrepeater";
	public static final String DVR_DEFAULT_RECORDER_ID = "dvrrecorder";
	public static final String DVR_DEFAULT_FILESTORE = "dvrfilestorage";
	
	/**
	 * Each PROPKEY_ constant names a property, and the DEFAULT_ constant that follows holds its
	 * default value; 600 is ten minutes if read as seconds, as the key name says.
	 */
	public final static String PROPKEY_DVR_CHUNK_GROUPING_SECONDS = "dvrChunkGroupingSeconds";
	public final static int DEFAULT_CHUNK_GROUPING_SECONDS = 600;
	public final static String PROPKEY_DVR_APPEND_DISCONTINUITY_DELTA = "dvrAppendDiscontinuityDelta";
	public static final int DEFAULT_DVR_APPEND_DISCONTINUITY_DELTA = 0;
	public final static String PROPKEY_DVR_WINDOW_DURATION = "dvrWindowDuration";
	/**
	 * Window duration value that, by its name, marks an unlimited DVR window.
	 */
	public static final int DVR_WINDOW_DURATION_UNLIMITED = 0;
	
	/**
	 * The three accepted values of a storage strategy setting.
	 */
	public static final String DVR_STORAGE_STRATEGY_DELETE = "delete";
	public static final String DVR_STORAGE_STRATEGY_VERSION = "version";
	public static final String DVR_STORAGE_STRATEGY_APPEND = "append";
	
	public static final String PROPKEY_DVR_CHUNK_READER_CLASS = "dvrChunkReaderClass";
	public static final String DEFAULT_CHUNK_READER_CLASS = "";
	public static final String PROPKEY_DVR_CHUNK_WRITER_CLASS = "dvrChunkWriterClass";
	public static final String DEFAULT_CHUNK_WRITER_CLASS = "";
	public static final String PROPKEY_DVR_FILE_SYSTEM_CLASS = "dvrFileSystemClass";
	public static final String DEFAULT_FILE_SYSTEM_CLASS = "";
	public static final String PROPKEY_DVR_MANIFEST_PERSISTER_CLASS = "dvrManifestPersisterClass";
	public static final String DEFAULT_MANIFEST_PERSISTER_CLASS = "";
	public static final String PROPKEY_CHUNK_CACHE_CLASS = "dvrChunkMemoryCacheClass";
	/**
	 * Given as a fully qualified class name, unlike the other class defaults in this group.
	 */
	public static final String DEFAULT_CHUNK_CACHE_CLASS = "com.lanteza.wms.dvr.impl.DvrDefaultChunkMemoryCache";
	public static final String PROPKEY_DVR_RECORDINGS_LOADER_CLASS = "dvrRecordingsLoaderClass";
	public static final String DEFAULT_DVR_RECORDINGS_LOADER_CLASS = "";
	
	public static final String PROPKEY_DVR_TEXT_WRITER_CLASS = "dvrTextWriterClass";
	public static final String DEFAULT_TEXT_WRITER_CLASS = "";
	public static final String PROPKEY_DVR_TEXT_READER_CLASS = "dvrTextReaderClass";
	public static final String DEFAULT_TEXT_READER_CLASS = "";

    /**
     * Delta and count settings; the constants do not state the units of these numbers.
     */
    public static final String PROPKEY_DVR_ALLOWABLE_AV_PACKET_DELTA = "dvrAllowableAVPacketDelta";
    public static final int DEFAULT_DVR_ALLOWABLE_AV_PACKET_DELTA = 2000;
    
    public static final String PROPKEY_DVR_MAX_ILLEGAL_CHUNKS_LOGGED = "dvrMaxInvalidChunksLogged";
    public static final int DEFAULT_DVR_MAX_ILLEGAL_CHUNKS_LOGGED = 0;
    
    public static final String PROPKEY_DVR_PACKET_DELTA_TO_RESET_TIME = "dvrResetTimePacketDelta";
    public static final int DEFAULT_DVR_PACKET_DELTA_TO_RESET_TIME = 200;
    
    public static final String PROPKEY_DVR_PACKET_DELTA_TO_NOTIFY = "dvrPacketDeltaToNotify";
    public static final int DEFAULT_DVR_PACKET_DELTA_TO_NOTIFY = 200;

    public static final String PROPKEY_DVR_RECORDER_DEBUG_RAW_PACKETS = "dvrDebugRawPackets";
    public static final boolean DEFAULT_DVR_RECORDER_DEBUG_RAW_PACKETS = false;
    
    public static final String PROPKEY_DVR_RECORDER_DEBUG_MAXIMUM_RAW_PACKETS = "dvrDebugMaximumRawPackets";
    public static final int DEFAULT_DVR_RECORDER_DEBUG_MAX_RAW_PACKETS = 200;
    
    /**
     * These recording switches have no default defined here.
     */
    public static final String PROPKEY_RECORD_DATA = "recordData";
    public static final String PROPKEY_RECORD_VIDEO = "recordVideo";
    public static final String PROPKEY_RECORD_AUDIO = "recordAudio";
    public static final String PROPKEY_START_RECORDING_ON_STARTUP = "startRecordingOnStartup";
    
    public static final String PROPKEY_DVR_AUDIO_ONLY_CHUNK_TARGET_DURATION = "dvrAudioOnlyChunkTargetDuration";
    public static final int DEFAULT_DVR_AUDIO_ONLY_CHUNK_TARGET_DURATION = 2000;
    
    public static final String PROPKEY_DVR_MAX_CHUNK_LOG = "dvrMaxChunkLogCount";
    public static final int DEFAULT_DVR_MAX_CHUNK_LOG = 10;
    
    
    public static final String PROPKEY_DVR_PACKET_SORT_TIME = "dvrPacketSortTime";
    public static final int DEFAULT_DVR_PACKET_SORT_TIME = 0;
    public static final String PROPKEY_DVR_BREAK_ON_PTS = "";
    public static final boolean DEFAULT_DVR_BREAK_ON_PTS = true;
    public static final String PROPKEY_DVR_DEBUG_METHODS = "dvrDebugManagerLogMethods";
    /**
     * Holds only the property name, not a secret value.
     */
    public static final String PROPKEY_DVR_SHARED_SECRET = "dvrEncryptionSharedSecret";
  
    public static final String PROPKEY_DVR_DEBUG_PLAYER_ADAPTER = "dvrDebugPlayerAdapter";
}
