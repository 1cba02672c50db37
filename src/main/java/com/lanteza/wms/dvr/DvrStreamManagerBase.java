/*
 * Base class for a DVR stream manager that keeps a set of versioned stream stores for one live
 * stream and moves recording, archive loading and deletion, and repeater manifest traffic through
 * them. init gathers configuration from the packetizer, store and application instance, then sets
 * up encryption and checks or creates storage, in that order. The streams map, keyed by version,
 * is shared by all store lookups; recordingStore and streamingStore point at members of it and are
 * cleared when their store is removed. Recording control methods run under the instance monitor
 * and notify listeners only after leaving it. Repeater updates append sequenced holders under
 * lock, which subscribers read back by sequence number.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclasses supply constructStreamStore; everything else about store creation, registration and
 * notification happens here in createStreamStore.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> loggingClass                  = DvrStreamManagerBase.class;

	protected boolean                                debugMethods                  = false;
	
	protected static final boolean                   debugRepeater                 = false;
	
	protected static boolean                         debugStoreNotifications       = false;
	protected static boolean                         debugRecordingNotifications   = false;
	
	
	/**
	 * Store that receives incoming chunks; only assigned when this manager is a recorder, because
	 * setRecordingStreamStore refuses otherwise.
	 */
	protected IDvrStreamStore                        recordingStore                = null;
	/**
	 * Store handed out to players and repeater subscribers; it may stay set after recording stops,
	 * since stopRecording clears only recordingStore.
	 */
	protected IDvrStreamStore                        streamingStore                = null;
	
	/**
	 * Sorted by version so lastKey() gives the highest version; guarded by synchronizing on the
	 * map itself, and at most one store per version is kept.
	 */
	protected TreeMap<Integer, IDvrStreamStore>      streams                       = new TreeMap<Integer, IDvrStreamStore>();

	/**
	 * Both listener lists are guarded by their own monitors and copied before callbacks run.
	 */
	protected List<IDvrStoreListener>                dvrStoreListeners             = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener>            dvrRecordingListeners         = new ArrayList<IDvrRecordingListener>();
	
	protected String                                 dvrStorageDirectory           = "";
	protected String                                 archiveStrategy               = "";

	protected int                                    dvrWindowSeconds              = 0;
	/**
	 * Lower bound enforced in initProperties: any configured value below 3 is raised to 3.
	 */
	protected int                                    dvrMinimumAvailableChunks     = 3;			// minimum of 3 chunks
	
	/**
	 * These class-name fields are all overwritten by initProperties, so the initial values only
	 * matter before init runs.
	 */
	protected String                                 chunkReaderClass              = FileChunk.copyValueOf(442/92, "");
	protected String                                 chunkWriterClass              = FileChunk.copyValueOf(27*47, "");
	protected String                                 dvrFileSystemClass            = Base64.valueOf("", 29*61);
	protected String                                 manifestPersisterClass        = Base64.valueOf("", 108+113);
	protected String                                 manifestWriterClass           = FileChunk.copyValueOf(-7+63, "");
	protected String                                 manifestReaderClass           = Base64.valueOf("", 15*13);
	protected String                                 chunkMemoryCacheClass         = Base64.valueOf("", 29+56);
	protected String                                 dvrRecordingsLoaderClass      = FileChunk.copyValueOf(937/250, "");
	
	protected IDvrStreamVersionHandler               streamVersionHandler          = new DefaultDvrStreamVersionHandler();
	protected int                                    nextVersion                   = 0;
	
	/**
	 * Serializes recording-store resets, manifest updates from a repeater source, and every read
	 * or write of repeaterHolders and repeaterSequence.
	 */
	protected Object                                 lock                          = new Object();							// lock for stores and repeater
	
	/**
	 * Incremented by one before each holder is appended, so the first holder gets sequence 1 and
	 * list index i holds sequence i+1.
	 */
	private long                                     repeaterSequence              = 0;
	/**
	 * Only ever appended to in this class, which keeps sequences contiguous and lets
	 * getRepeaterItemsDvr turn a sequence number into a list index.
	 */
	private List<DvrRepeaterHolder>                  repeaterHolders               = new ArrayList<DvrRepeaterHolder>();

	protected boolean                                isRecorder;
	protected DvrStoreItem                        		dvrStoreItem;
	protected LiveStreamPacketizerItem               packItem;
	protected String                                 storeItemName;
	protected boolean                                hasStorage;
	
	private boolean                                  debugStackTrace               = false;
	
	/**
	 * Guards cupertinoEncInfo, which setUpEncryption and refreshEncryptionKey replace while
	 * storeChunks reads it through getCurrentEncryptions.
	 */
	private Object                                   encryptionLock                = new Object();
	/**
	 * Counts storeChunks calls that reached a recording store; passed to the module on every key
	 * refresh.
	 */
	private int                                      keyRotationCount              = 0;
	private CupertinoEncInfo                         cupertinoEncInfo              = null;
	private String                                   encryptionUrlPrefix           = null;
	private boolean                                  encryptionFromModule          = false;
	private String                                   encryptionRepeaterSharedSecret= null;
	
	public DvrStreamManagerBase()
	{
		super();
		// base 5 minute check timeout
		streamTimeout = 300000;
		
		// base 1 min startup
		streamStartupTimeout = 1 * 60 * 1000;
	}
	
	/**
	 * Order matters: initProperties needs packItem and dvrStoreItem, initEncryption needs the
	 * encryption properties that initProperties reads, and initStorage needs the file-system class
	 * name and the isRecorder flag set above.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 116+116), Base64.valueOf("", 37-12), getContextStr(), streamName, packetizerName, appInstance, packItem));
		
		super.init(streamName, packetizerName, appInstance, packItem);
		
		IVHost vhost = appInstance.getVHost();
		
		// form the storage path
		DvrApplicationContext dac = appInstance.getDvrApplicationContext();

		// Variables available for expansion in the configured storage directory: virtual host name
		// and home path, application name and application instance name.
		Map<String, String> evars = buildEnvironmentVariables();

		// merge the base storage path
		String dvrStorageDir = SystemUtils.expandEnvironmentVariables(dac.getStorageDir(), evars);
		dvrStorageDirectory = dvrStorageDir;

		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(FileChunk.copyValueOf(59*11, ""), Base64.valueOf("", 9-30), getContextStr(), dvrStorageDir));
		
		storeItemName = dac.getStoreName();
		DvrStoreList dvrStoreList = vhost.getDvrStoreList();
		// A missing store definition only logs a warning and leaves dvrStoreItem null, which later
		// makes initStorage report no storage.
		if (storeItemName != null)
		{
			dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
			if (dvrStoreItem == null)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(39*3, "")+storeItemName);
		}
		
		// determine if application is a recorder or a repeater
		String recorderName = appInstance.getDvrRecorderList();
		// A non-empty recorder list makes this instance a recorder; otherwise it only reads
		// existing storage.
		isRecorder = !StringUtils.isEmpty(recorderName);

		archiveStrategy = dac.getArchiveStrategy();

		dvrWindowSeconds = dac.getWindowDuration();

		// get the packetizer base properties
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		initProperties();
		initEncryption();
		initStorage();	
	}

	/**
	 * Sets hasStorage, which loadArchivedStore checks before touching any archive.
	 */
	protected void initStorage()
	{
		hasStorage = false;

		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			String contextStr = appInstance.getContextStr();

			// The file system is rooted at the expanded storage directory with the application
			// instance context string as its sub-path.
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);

			// Recorders may create the file system when it is absent; a failed create leaves
			// hasStorage false and logs the base path.
			if (isRecorder)
			{
				if (fs.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					hasStorage = fs.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(98+31, ""), FileChunk.copyValueOf(-18+17, ""), getContextStr(), fs.getBasePath()));
				}
			}
			else
			{
				// Non-recorders never create storage; they only use it if it already exists.
				hasStorage = fs.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(-12+61, ""), FileChunk.copyValueOf(47*29, ""), getContextStr(), fs.getBasePath()));
			}
		}

		WMSLoggerFactory.getLogger(loggingClass).info(String.format(FileChunk.copyValueOf(1478/230, ""), FileChunk.copyValueOf(-58+19, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Later putAll calls win, so application-instance DVR properties override store-definition
	 * properties, which override packetizer properties.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggingClass);
		
		if (packItem != null)
			properties.putAll(packItem.getProperties());

		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());

		// merge instance properties
		properties.putAll(appInstance.getDvrProperties());
		logger.info(FileChunk.copyValueOf(75+106, "")+properties);

		dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.copyValueOf(59*7, ""), 3);
		// Example: a configured value of 2 logs a warning naming 2 and 3, then 3 is used.
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(FileChunk.copyValueOf(214/36, ""), Base64.valueOf("", 12-7), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
		
		// Each encryption setting keeps its current field value when the property is absent.
		encryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.copyValueOf(17*57, ""), encryptionRepeaterSharedSecret);
		encryptionUrlPrefix = properties.getPropertyStr(Base64.valueOf("", 21*25), encryptionUrlPrefix);
		encryptionFromModule = properties.getPropertyBoolean(FileChunk.copyValueOf(25-21, ""), encryptionFromModule);
		logger.info(String.format(FileChunk.copyValueOf(-1-56, ""), FileChunk.copyValueOf(47-57, ""), encryptionRepeaterSharedSecret, encryptionUrlPrefix, encryptionFromModule));

		// The component class names fall back to an empty value when their property is not set,
		// replacing whatever the field held before.
		chunkReaderClass = properties.getPropertyStr(Base64.valueOf("", 1080/172), "");
		chunkWriterClass = properties.getPropertyStr(FileChunk.copyValueOf(-6+33, ""), "");
		dvrFileSystemClass = properties.getPropertyStr(Base64.valueOf("", 487/154), "");
		manifestPersisterClass = properties.getPropertyStr(FileChunk.copyValueOf(920/252, ""), "");
		manifestWriterClass = properties.getPropertyStr(FileChunk.copyValueOf(796/174, ""), "");
		manifestReaderClass = properties.getPropertyStr(FileChunk.copyValueOf(99+118, ""), "");
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.valueOf("", 10-37), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.valueOf("", 124-86), "");
	
		// Debug flags are read last, so the debug logging in init before this point uses the field
		// defaults.
		debugMethods = properties.getPropertyBoolean(Base64.valueOf("", 49*23), false);
		debugStackTrace = properties.getPropertyBoolean(Base64.valueOf("", 59*33), false);
	}

	/**
	 * Keys of the returned map are the placeholder names that
	 * SystemUtils.expandEnvironmentVariables replaces in the storage directory.
	 */
	private final Map<String, String> buildEnvironmentVariables()
	{
		IVHost vhost = appInstance.getVHost();

		Map<String, String> res = new HashMap<String, String>();
		res.put(Base64.valueOf("", 43*17), vhost.getName());
		res.put(Base64.valueOf("", 45*59), vhost.getHomePath());
		res.put(Base64.valueOf("", -46+15), appInstance.getApplication().getName());
		res.put(Base64.valueOf("", 24-50), appInstance.getName());

		return res;
	}
	
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * Passing null clears the recording store; on a non-recorder any call, including null, only
	 * logs a warning.
	 */
	public void setRecordingStreamStore(IDvrStreamStore streamStore)
	{
		if (debugStackTrace)
		{
			String stackTrace = DebugUtils.stackTraceToString(new Exception(FileChunk.copyValueOf(-73+121, "")));
			WMSLoggerFactory.getLogger(loggingClass).error(String.format(Base64.valueOf("", 9*19), Base64.valueOf("", 4+24), getContextStr(), streamStore, stackTrace));
		}
		
		if (isRecorder)
			recordingStore = streamStore;
		else
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 29-45), FileChunk.copyValueOf(1156/232, ""), getContextStr()));
	}
	
	public void setDefaultStreamingStore(IDvrStreamStore streamStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(FileChunk.copyValueOf(44+5, ""), Base64.valueOf("", 62-59), getContextStr(), streamStore));
		streamingStore = streamStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 753/112), Base64.valueOf("", 56+122), getContextStr(), streamingStore));
		return streamingStore;
	}
	
	/**
	 * Silently ignores null; a name with no parsable version (negative result) or a version
	 * already present is rejected with a warning, so the first store registered for a version is
	 * kept.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;

		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 1391/237), Base64.valueOf("", 67-19), getContextStr(), version, streamName));
			return;
		}
		
		
		synchronized (streams) {
			if (streams.containsKey(version))
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(64-13, ""), FileChunk.copyValueOf(56+22, ""), getContextStr(), streamName));
				return;
			}
			
			streams.put(version, streamStore);
		}
	}
	
	/**
	 * Looks the store up by the version parsed from its name, then also clears recordingStore and
	 * streamingStore when their names match, so neither keeps pointing at a store that is no
	 * longer in the map.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(loggingClass).info(String.format(FileChunk.copyValueOf(37*15, ""), Base64.valueOf("", 6+17), getContextStr(), streamStore));
		
		if (streamStore == null)
			return;

		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		synchronized (streams)
		{
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(66+9, ""), Base64.valueOf("", 117-90), getContextStr(), streamName));
		}

		if (getRecordingStreamStore() != null && streamName.equals(getRecordingStreamStore().getStreamName()))
			setRecordingStreamStore(null);
		
		if (getDefaultStreamingStore() != null && streamName.equals(getDefaultStreamingStore().getStreamName()))
			setDefaultStreamingStore(null);
	}
	
	/**
	 * Returns a copy, so callers such as shutdown and startRecording can remove stores while
	 * iterating.
	 */
	public List<IDvrStreamStore> getStreamStores()
	{
		synchronized (streams)
		{
			return new ArrayList<IDvrStreamStore>(streams.values());
		}
	}
	
	/**
	 * Returns null when no store is registered.
	 */
	public IDvrStreamStore getHighestVersionedStore()
	{
		synchronized (streams)
		{
			if (streams != null && !streams.isEmpty())
				return streams.get(streams.lastKey());
		}
		
		return null;
	}
	
	/**
	 * Returns -1 for an empty map, which makes nextStreamName start at version 0.
	 */
	public int getHighestVersion()
	{
		synchronized (streams)
		{
			if (streams != null && !streams.isEmpty())
				return streams.lastKey();
		}
		
		return -1;
	}
	
	/**
	 * Counts as activity for the timeout before looking up the store by the version parsed from
	 * the name, so two names with the same version resolve to the same store.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;

		touch();
		
		if (streams != null)
		{
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			synchronized (streams)
			{
				return streams.get(streamVersion);
			}
		}

		return null;
	}
	
	
	/**
	 * Picks a store in three steps: the current recording store, then one the version handler
	 * chooses to reuse, then a newly created one with the next version. Returns null if this is
	 * not a recorder, is already recording, creation fails, or the store refuses to start.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(FileChunk.copyValueOf(613/194, ""), Base64.valueOf("", 95+121), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(59*61, ""), FileChunk.copyValueOf(-54+14, ""), getContextStr()));
			return null;
		}

		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 90+8), Base64.valueOf("", 47-45), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		
		// block creating stream until after recording starts
		synchronized (this) 
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				// use the stream version handler to find an existing store
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}
			
			if (streamStore == null)
			{
				// no existing or active store, need to create one
				String storeName = nextStreamName();
				streamStore = createStreamStore(storeName);

				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(37+9, ""), FileChunk.copyValueOf(501/83, ""), getContextStr(), storeName));
					return null;
				}
			}
			
			if (!streamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(66+101, ""), FileChunk.copyValueOf(853/203, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}

			// The recording store also becomes the streaming default, so players follow the newest
			// recording.
			setRecordingStreamStore(streamStore);
			setDefaultStreamingStore(streamStore);
			
			
			streamStore.setHasEncryption(hasEncryption());
			
			// remove any reusable stores
			if (streamVersionHandler != null)
			{
				// The store just started is taken out of the copy so it is never offered for
				// deletion.
				List<IDvrStreamStore> streamStores = getStreamStores();
				streamStores.remove(streamStore);
				
				removeStoresOnRecord(streamStores);
			}
		}

		// Listeners are called after the monitor is released.
		notifyRecordingStarted(streamStore);
		
		return streamStore;
	}

	/**
	 * Each store the version handler approves is passed to deleteArchivedStore, which removes it
	 * from the map and deletes its storage on another thread.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> streamStores)
	{
		// remove any reusable stores

		if (streamVersionHandler == null)
			return;

		for(IDvrStreamStore removeStore : streamStores)
		{
			String storeName = removeStore.getStreamName();

			// check if we should delete the store
			if (streamVersionHandler.shouldDeleteArchivedStream(this, removeStore))
				deleteArchivedStore(storeName);
		}
	}

	/**
	 * Example: with versions 0, 1 and 2 registered, the highest is 2 and the name is built with
	 * version 3; with none registered it uses version 0.
	 */
	private final String nextStreamName()
	{
		int verCount = getHighestVersion();
		return String.format(FileChunk.copyValueOf(37*57, ""), streamName, verCount+1);
	}
	
	/**
	 * Returns the stopped store, or null when not a recorder, nothing is recording, or the store
	 * refuses to stop; only recordingStore is cleared, so streamingStore keeps the stopped store.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(FileChunk.copyValueOf(125+116, ""), Base64.valueOf("", -15+19), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 59*35), FileChunk.copyValueOf(62-4, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		
		synchronized (this) 
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
				return null;

			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 337/49), Base64.valueOf("", -12-41), getContextStr()));
				return null;
			}
			
			if (!streamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(8+21, ""), FileChunk.copyValueOf(872/169, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(streamStore);

		return streamStore;
	}

	/**
	 * Pausing leaves recordingStore set, so isRecordingPaused can report it and storeChunks skips
	 * incoming data until resume.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(FileChunk.copyValueOf(62-55, ""), FileChunk.copyValueOf(-9+17, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 29*11), FileChunk.copyValueOf(255/61, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		
		synchronized (this) 
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 338/64), FileChunk.copyValueOf(93+105, ""), getContextStr()));
				return null;
			}
			
			if (!streamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(71+78, ""), Base64.valueOf("", 13*41), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}
	
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 13*51), FileChunk.copyValueOf(567/111, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", -13+12), FileChunk.copyValueOf(-27+49, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		
		synchronized (this) 
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 7-61), Base64.valueOf("", 299/46), getContextStr()));
				return null;
			}
			
			if (!streamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(81+57, ""), Base64.valueOf("", 19*61), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}

	/**
	 * Loads the manifest from the new store's own file system; the recordable, playable and
	 * encryption flags from the passed holder are applied even if that load fails.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder dvrManifestHolder)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 31+35), Base64.valueOf("", 1100/203), getContextStr()));
			return null;
		}
		
		boolean canRecord = dvrManifestHolder.getPropertyBoolean(FileChunk.copyValueOf(-36-34, ""), false);
		boolean canPlay = dvrManifestHolder.getPropertyBoolean(FileChunk.copyValueOf(710/129, ""), false);
		boolean hasEnc = dvrManifestHolder.getPropertyBoolean(FileChunk.copyValueOf(-47+20, ""), false);

		IDvrStreamStore archivedStore = null;
		
		synchronized (this) 
		{
			// createStreamStore registers the store and sends the create and init notifications
			// before the manifest is imported here.
			archivedStore = createStreamStore(streamName);
			
			if (archivedStore != null)
			{
				IDvrFileSystem archiveFileSystem = archivedStore.getFileSystem();
				DvrManifestReader reader = new DvrManifestReader(archiveFileSystem, appInstance);
				// read the stored manifest
				if (reader.loadManifestFromFileSystem())
				{
					IDvrManifest loadedManifest = reader.getManifest();
					DvrManifestHolder mainManifest = reader.getMainManifestInfo();

					IDvrManifest manifest = archivedStore.getManifest();
					// Imports with false as the second argument into the freshly constructed
					// store's manifest.
					manifest.importManifest(loadedManifest, false);

					// if we have chunk group duration in the main manifest, set it in the chunker
					int chunkGroupDuration = mainManifest.getPropertyInt(Base64.valueOf("", 74+5), 0);
					// A zero or missing chunk group duration leaves the chunker's own setting in
					// place.
					if (chunkGroupDuration > 0)
					{
						archivedStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
					}
				}
				
				archivedStore.setCanRecord(canRecord);
				archivedStore.setCanPlay(canPlay);
				
				archivedStore.setHasEncryption(hasEnc);
			}
		}
		
		if (archivedStore != null)
			notifyDvrStreamStoreLoaded(archivedStore);
		
		return archivedStore;
	}
	
	/**
	 * Renames the folder to a free name first, so the stream name is available again immediately,
	 * then deletes the renamed folder on the virtual host's handler thread pool without blocking
	 * the caller. Any exception is logged and not rethrown.
	 */
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 8-25), Base64.valueOf("", -8-56), getContextStr(), streamName));
		
		// remove from the list if we're streaming it
		// remove any existing stream
		IDvrStreamStore existingStreamStore = getStreamStore(streamName);
		// The store may be null here; it is still handed to the delete task so the deletion
		// notification can carry it.
		if(existingStreamStore != null)
			removeStreamStore(existingStreamStore);
		
		try
		{
			String contextStr = appInstance.getContextStr(); 
			
			// delete file store
			IDvrFileSystem td = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);
			
			
			String uniqueDeleteFolderName = determineUniqueDeleteFolderName(td, streamName);
			
			if (td.rename(streamName, uniqueDeleteFolderName))
			{
				WMSLoggerFactory.getLogger(loggingClass).info(String.format(FileChunk.copyValueOf(-7-42, ""), FileChunk.copyValueOf(7*45, ""), getContextStr(), streamName, uniqueDeleteFolderName));
			}
			else
			{
				// If the rename fails, the folder is deleted under its original name.
				uniqueDeleteFolderName = streamName;
			}
			
			IDvrFileSystem tfs = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr + IDvrFileSystem.separator + uniqueDeleteFolderName);
			
			// run a delete on a different thread and not block the caller 
			DeleteArchivedStreamStoreRunnable task = new DeleteArchivedStreamStoreRunnable(this, existingStreamStore, tfs);
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(task);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(String.format(FileChunk.copyValueOf(72-32, ""), FileChunk.copyValueOf(118+34, ""), getContextStr()));
		}
	}
	
	/**
	 * Tries the stream name with one suffix first, then the stream name, a counter from 0 upward
	 * and a second suffix until a name that does not exist is found; the loop does not end until
	 * one is free.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem dvrFileSystem, String streamName)
	{
		String testFolderName = streamName + Base64.valueOf("", 59-38);
		
		if(!dvrFileSystem.exists(testFolderName))
			return testFolderName;
		
		int test = 0;
		while(true)
		{
			testFolderName = streamName + "" + test + Base64.valueOf("", 15+46);
			if(!dvrFileSystem.exists(testFolderName))
				return testFolderName;
			
			test++;
		}
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 25*25), FileChunk.copyValueOf(96-93, ""), getContextStr(), stream));
		
		super.resetStream(stream);
	}

	/**
	 * Ignores the passed stream and resets the recording store instead.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggingClass).info(FileChunk.copyValueOf(-24-50, "")+getContextStr()+"");
		resetStream();
	}
	
	/**
	 * Listeners are notified even when there is no recording store, in which case they receive
	 * null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 316/57), Base64.valueOf("", 33+99), getContextStr()));
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore != null)
		{
			synchronized (lock) {
				streamStore.reset();
			}
		}
		
		notifyRecordingReset(streamStore);
	}

	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False for non-recorders and when no recording store is set, without consulting any store.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
				
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
				
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecordingPaused();
	}

	/**
	 * Construction errors are caught and logged so callers see null; the store is then initialized
	 * between the create and init notifications, outside the monitor.
	 */
	protected IDvrStreamStore createStreamStore(String storeName)
	{
		if (debugStackTrace)
		{
			String stackTrace = DebugUtils.stackTraceToString(new Exception(Base64.valueOf("", 35*49)));
			WMSLoggerFactory.getLogger(loggingClass).error(String.format(Base64.valueOf("", 48+30), FileChunk.copyValueOf(317/84, ""), getContextStr(), storeName, stackTrace));
		}

		IDvrStreamStore streamStore = null;
		synchronized (this) 
		{
			try 
			{
				streamStore = constructStreamStore(storeName);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 626/112), FileChunk.copyValueOf(40+48, ""), getContextStr(), streamName, ex.toString()));
			}

			if (streamStore != null)
				addStreamStore(streamStore);
		}

		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);
			streamStore.init();
			notifyDvrStreamStoreInit(streamStore);

			if (debugMethods)
				WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 13+14), Base64.valueOf("", 26+67), getContextStr(), streamStore));
		}

		return streamStore;
	}

	protected abstract IDvrStreamStore constructStreamStore(String storeName);

	/**
	 * Shuts the recording store down first and then every other registered store; each goes
	 * through shutdownStore, so each is removed from the map and its destroy notification sent.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 61*41), Base64.valueOf("", 35*47), getContextStr()));

		super.shutdown();

		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
			shutdownStore(recordingStore);
		
		List<IDvrStreamStore> streams = getStreamStores();
		if(!streams.isEmpty())
		{
			for(IDvrStreamStore streamStore : streams)
			{
				if (streamStore != recordingStore)
					shutdownStore(streamStore);
			}
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out. Otherwise, before the first update the first
	 * call records a start time; example: with the 60000 ms startup limit, a check 61000 ms later
	 * with still no update times out. After updates begin, more than 300000 ms since the last
	 * update times out.
	 */
	@Override
	protected void checkTimeout(long time)
	{
		boolean doTimeout = false;

		// if repeater, allow indefinite timeout
		if (isRepeater)
			return;

		// if repeater edge, allow indefinite timeout
		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = time;
				else if ((time - lastStreamStartTime) > streamStartupTimeout)
					doTimeout = true;
			}
			else 
			{
				if ((time - lastStreamUpdate) > streamTimeout)
					doTimeout = true;
			}
		}

		if (doTimeout)
		{
			// On timeout both the DVR recorder and the live packetizer for this stream are removed
			// from the application instance.
			appInstance.getStreams().removeDvrRecorder(streamName);
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * Order: the store shuts down before it is removed and listeners are told last.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);
		notifyDvrStreamStoreDestroy(streamStore);
	}

	/**
	 * Counts as activity even while paused. Starts recording on demand the first time data
	 * arrives, and drops the data if recording still could not start.
	 */
	public void storeChunks(int videoCodecId, DvrPacketHolder videoPacketHolder, int audioCodecId, DvrPacketHolder audioPacketHolder, int dataCodecId, 
			DvrPacketHolder dataPacketHolder)
	{
		touch();
		
		if (isRecordingPaused())
			return;
		
		if (!isRecording())
			startRecording();

		if (!isRecording())
			return;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 11+33), Base64.valueOf("", 63-57), Base64.valueOf("", 5-24), getContextStr()));
			return;
		}

		// Key refresh runs on every call that reaches a recording store, so the module sees a
		// rising count.
		keyRotationCount++;
		rotateEncryptionKeys(keyRotationCount);

		// if we have encryption info, add the current set to each holder
		List<IDvrEncryptionInfo> encs = getCurrentEncryptions();
		for(IDvrEncryptionInfo enc : encs)
		{
			System.out.println(FileChunk.copyValueOf(52-18, "")+enc);
		}
		
		// Only audio and video holders get the encryption list; the data holder is stored as
		// passed.
		if (audioPacketHolder != null)
			audioPacketHolder.addEncryptions(encs);
		if (videoPacketHolder != null)
			videoPacketHolder.addEncryptions(encs);
		
		streamStore.storeChunks(videoCodecId, videoPacketHolder, audioCodecId, audioPacketHolder, dataCodecId, dataPacketHolder);
	}

	/**
	 * Same flow as storeChunks, but a null packet is rejected before recording is started.
	 */
	public void storeOnMetadata(long time, AMFPacket packet)
	{
		touch();
		
		if (isRecordingPaused())
			return;

		if (packet == null)
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(19*23, ""), Base64.valueOf("", 15*41), Base64.valueOf("", 25*51), getContextStr()));
			return;
		}

		if (!isRecording())
			startRecording();

		if (!isRecording())
			return;

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 244/39), Base64.valueOf("", 33*9), FileChunk.copyValueOf(419/61, ""), getContextStr()));
			return;
		}

		streamStore.storeOnMetadata(time, packet);
	}
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners) {
			dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners) {
			dvrRecordingListeners.remove(listener);
		}
	}

	/**
	 * Snapshot taken under the list monitor, so listeners can add or remove listeners during
	 * callbacks and no lock is held while they run.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> listeners = null;

		synchronized (dvrRecordingListeners)
		{
			listeners = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}

		return listeners;
	}
	
	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(Base64.valueOf("", 100+62)+streamStore);
		
		for(IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStarted(this, streamStore);
		}
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(Base64.valueOf("", 63+93)+streamStore);
		
		for(IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingPaused(this, streamStore);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(Base64.valueOf("", 40+63)+streamStore);
		
		for(IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingResumed(this, streamStore);
		}
	}
	
	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(FileChunk.copyValueOf(-35+42, "")+streamStore);
		
		for(IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingReset(this, streamStore);
		}
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(Base64.valueOf("", 279/69)+streamStore);
		
		for(IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStopped(this, streamStore);
		}
	}
	
	/**
	 * Public so stores can report timecode resets; the five values are passed to each listener
	 * unchanged.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long fromTimecode, long firstTimecode, long toTimecode, long newTimecode)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 21*51), streamStore, fromTimecode, firstTimecode, toTimecode, newTimecode));
		
		for(IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.timeReset(this, streamStore, fromTimecode, firstTimecode, toTimecode, newTimecode);
		}
	}
	
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners) {
			dvrStoreListeners.add(dvrStoreListener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners) {
			dvrStoreListeners.remove(dvrStoreListener);
		}
	}
	
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(Base64.valueOf("", 625/168)+dvrStreamStore);
		
		for(IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreCreate(this, dvrStreamStore);
		}
	}
	
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(Base64.valueOf("", 35*57)+dvrStreamStore);
		
		for(IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreInit(this, dvrStreamStore);
		}
	}
	
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(Base64.valueOf("", 968/166)+dvrStreamStore);
		
		for(IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreDestroy(this, dvrStreamStore);
		}
	}
	
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(FileChunk.copyValueOf(15+51, "")+dvrStreamStore);

		for(IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStorageLoaded(this, dvrStreamStore);
		}
	}
	
	/**
	 * Reports the outcome of an asynchronous storage delete such as the one deleteArchivedStore
	 * schedules.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem fileSystem, boolean success)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggingClass).info(FileChunk.copyValueOf(40+110, "")+success+Base64.valueOf("", 13*63)+dvrStreamStore+FileChunk.copyValueOf(369/121, "")+fileSystem);
		
		for(IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStorageDeleted(this, dvrStreamStore, fileSystem, success);
		}
	}

	/**
	 * Same snapshot approach as copyRecordingListeners, for store listeners.
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> listeners = null;

		synchronized (dvrStoreListeners)
		{
			listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}

		return listeners;
	}
	

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		this.streamVersionHandler = handler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return encryptionRepeaterSharedSecret;
	}
	
	
	// deal with notifications
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 1048/240), Base64.valueOf("", 713/132), getContextStr(), stream.getName()));
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}
	
	/**
	 * Only passes the current time to touch, which is what the timeout check relies on while
	 * packets keep arriving.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}
	
	// repeater versions
	
	@Override
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized(lock)
		{
			int len = repeaterHolders.size();
			if (len > 0)
			{
				DvrRepeaterHolder lastHolder = repeaterHolders.get(len-1);
				seq = lastHolder.getSequence();
			}
		}
		
		return seq;
	}
	
	/**
	 * Finds or creates the store for the named stream; a new store can record only on a recorder,
	 * can always play, and becomes the streaming default if none is set, while an existing one is
	 * reset. A holder with type code 4 is then appended.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.valueOf("", 3*31), FileChunk.copyValueOf(54+44, ""), getContextStr(), isRepeater ));
		
		touch();
		
		IDvrStreamStore streamStore;
		synchronized(lock)
		{
			streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				// create a new one
				streamStore = createStreamStore(streamName);
				streamStore.setCanRecord(isRecorder);
				streamStore.setCanPlay(true);
				
				IDvrStreamStore defaultStore = getDefaultStreamingStore();
				if (defaultStore == null)
					setDefaultStreamingStore(streamStore);
			}
			else
			{
				streamStore.reset();
			}
			
			repeaterSequence++;
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4, repeaterSequence, streamName, manifest);
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	// build set of holders to initialize a subscriber from
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> holders)
	{
		IDvrStreamStore streamStore = getDefaultStreamingStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(-4-50, ""), Base64.valueOf("", -26-4), getContextStr(), streamStore));
			return;
		}
		
		IDvrManifest manifest = streamStore.getManifest();
		
		long seq = getRepeaterLastSeqence();
		String streamName = streamStore.getStreamName();
		
		// make initial manifest
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4, seq, streamName, manifest);
		holders.add(repeaterHolder);

		// Entry groups are added in a fixed order: 999, 0, 998, 8, 9, 18.
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, holders, manifest.getAllEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, holders, manifest.getAllEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, holders, manifest.getAllEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, holders, manifest.getAllEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, holders, manifest.getAllEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, holders, manifest.getAllEntries(18));
	}

	/**
	 * Rejects an empty range group before checking the name. A missing store only logs a warning;
	 * the holder with type code 6 is still appended so subscribers receive the purge.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup)
	{
		touch();
		
		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 6+52), Base64.valueOf("", 630/149), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(String.format(Base64.valueOf("", 65+15), Base64.valueOf("", 98-18), getContextStr(), streamName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(FileChunk.copyValueOf(21*63, ""), Base64.valueOf("", 5*47), getContextStr(), streamName));
			}
			else
			{
				streamStore.purgeEntries(rangeGroup);
			}
			
			repeaterSequence++;
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(6, repeaterSequence, streamName, rangeGroup);
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Same flow as purgeManifestEntries, appending a holder with type code 5; the holder is
	 * appended even when no store matches.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries)
	{
		touch();
		
		if (entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 104-48), Base64.valueOf("", 17*47), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(String.format(FileChunk.copyValueOf(5+28, ""), Base64.valueOf("", 51*23), getContextStr(), streamName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.valueOf("", 28+58), Base64.valueOf("", 298/91), getContextStr(), streamName));
			}
			else
			{
				streamStore.addManifestEntries(entries);
			}
			
			repeaterSequence++;
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(5, repeaterSequence, streamName, entries);
			repeaterHolders.add(repeaterHolder);
		}
		
	}
	
	/**
	 * A negative lastSeqNum returns every holder. Otherwise the start index is lastSeqNum minus
	 * the first holder's sequence; example: holders with sequences 1 to 5 and lastSeqNum 3 give
	 * index 2, so sequences 3, 4 and 5 are added. A lastSeqNum below the first sequence or past
	 * the last adds nothing.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders, long lastSeqNum)
	{
		// get everything since last seq num
		synchronized (lock)
		{
			if (lastSeqNum < 0)
				holders.addAll(repeaterHolders);
			else
			{
				int len = repeaterHolders.size();
				if (len > 0)
				{
					long seq1 = repeaterHolders.get(0).getSequence();
					
					long dif = lastSeqNum - seq1;
					
					int iofs = (int)dif;
					if (iofs >= 0)
					{
						for (int i = iofs; i < len; i++)
						{
							DvrRepeaterHolder repeaterHolder = repeaterHolders.get(i);
							holders.add(repeaterHolder);
						}
					}
				}
			}
		}
	}
	
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
	
	/**
	 * Returns a new list on each call, holding the current encryption info or empty when none is
	 * set.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo != null)
			encryptions.add(cupertinoEncInfo);
		
		return encryptions;
	}
	
	protected void initEncryption()
	{
		setUpEncryption();
	}
	
	protected void rotateEncryptionKeys(long keyRotationCount)
	{
		refreshEncryptionKey(keyRotationCount);
	}
	
	protected boolean hasEncryption()
	{
		return isEncryptionConfigured();
	}
	
	/**
	 * True if the module supplies keys, a URL prefix is set, or encryption info was found, even
	 * when setUpEncryption could not build that info.
	 */
	private final boolean isEncryptionConfigured()
	{
		if (!encryptionFromModule && encryptionUrlPrefix == null && cupertinoEncInfo == null)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Tries key sources in priority order: the module callback, then a key from the HTTP streamer
	 * context combined with the URL prefix, then an existing packetizer lookup. The module result
	 * is kept only if valid; the prefix path needs a non-null key.
	 */
	private final void setUpEncryption()
	{
		if (encryptionFromModule)
		{
			CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, -1, 1);

			if (cupertinoEncInfo.isValid())
			{
				synchronized (encryptionLock)
				{
					this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}
		else if (encryptionUrlPrefix != null)
		{
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);

				String urlEnding = encryptionUrlPrefix;
				if (!urlEnding.endsWith(""))
					urlEnding += "";
				// The key URL is built from the prefix, application name, instance name and the
				// URL-encoded stream name.
				urlEnding += appInstance.getApplication().getName() + "" + appInstance.getName() + "";
				urlEnding += HTTPStreamerUtils.urlEncode(streamName) + FileChunk.copyValueOf(7*53, "");

				synchronized (encryptionLock)
				{
					// The key is stored both as a hex string and as raw bytes, and the info is
					// marked internal.
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, urlEnding);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized (encryptionLock)
				{
					cupertinoEncInfo = encInfo;
				}
			}
		}
		
		CupertinoEncInfo dEncInfo = null;
		synchronized (encryptionLock)
		{
			if (cupertinoEncInfo != null)
				dEncInfo = cupertinoEncInfo;
		}
		
		if (dEncInfo != null)
		{
			if (dEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(loggingClass).info(Base64.valueOf("", 9*59)+getContextStr()+Base64.valueOf("", 24-9)+dEncInfo.getEncKey().substring(28));
			if (dEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(loggingClass).info(Base64.valueOf("", 36-60)+getContextStr()+FileChunk.copyValueOf(370/81, "")+dEncInfo.getEncUrl());
		}

	}
	
	/**
	 * Only module-supplied encryption is refreshed. The module works on a clone, so
	 * cupertinoEncInfo is not changed while the callback runs, and the result replaces it only
	 * when valid and different.
	 */
	private final void refreshEncryptionKey(long keyRotationCount)
	{
		if (encryptionFromModule)
		{
			CupertinoEncInfo info = null;
			synchronized (encryptionLock)
			{
				if (cupertinoEncInfo == null)
					info = new CupertinoEncInfo();
				else
					info = cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, info, keyRotationCount, 3);

			if (info.isValid())
			{
				synchronized (encryptionLock)
				{
					if (!info.equals(cupertinoEncInfo))
						cupertinoEncInfo = info;
				}
			}
		}
	}
	
	/**
	 * Held under the streams monitor so the map is not changed while it is formatted.
	 */
	@Override
	public String toString()
	{
		synchronized (streams)
		{
			return String.format(FileChunk.copyValueOf(697/169, ""), FileChunk.copyValueOf(-22-9, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
		}
	}
}
