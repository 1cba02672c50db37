/*
 * Holds the per-instance state of one running application inside a virtual host: its clients, RTP
 * and HTTP streamer sessions, publishers, play-stream index, listener lists and configuration
 * values. The constructor copies timeouts from the vhost and then loads the instance config,
 * either from a local file or from a bootstrap URL. init() must follow to load persistent shared
 * objects from the storage path. The session collections share one read-write lock, clientsLock.
 * Each listener list held here is guarded by its own monitor and copied before callbacks run.
 * Traffic figures flow from clients and sessions into ioPerformance and six per-type counters, and
 * connection events reach per-type simple counters through an inner notifier.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own stream-name alias provider and as the default packetizer, transcoder and DVR
 * recorder control. The fields streamNameAliasProvider, liveStreamPacketizerControl,
 * liveStreamTranscoderControl and liveStreamDvrRecorderControl all start as this. Their setters
 * let another object take over each decision without subclassing.
 */
public class ApplicationInstance implements
		IApplicationInstance,
		IMediaStreamNameAliasProvider,
		ILiveStreamPacketizerControl,
		ILiveStreamTranscoderControl,
		ILiveStreamDvrRecorderControl
{
	/**
	 * Set by the constructor from the requested name, where an empty request is replaced with a
	 * default; setName can later overwrite it without that substitution. The default storage paths
	 * and getContextStr embed this value, so changing it after folders exist points later lookups
	 * at new folders.
	 */
	private String name = "";
	/**
	 * Registry of the instance's media streams, created in the constructor with a back reference
	 * to this instance. DVR shutdown, stream counts, publish-name lookups and rendition name
	 * groups all go through it.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Default stream type copied into every client by initClient; changing it through
	 * setStreamType affects only clients initialized afterwards.
	 */
	private String streamType = Base64.valueOf("", 61 + 103);
	
	/**
	 * One property bag per subsystem, each created empty here. The getters hand out these same
	 * objects, so anything a caller puts in them is visible to every other user of this instance.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	/**
	 * Copied into each client during initClient, so setAcceptConnection changes only clients that
	 * connect after the call.
	 */
	private boolean acceptConnection = true;
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Currently connected clients, added by initClient and removed by shutdownClient. Reads and
	 * writes go through clientsLock, and readers receive copies rather than this list.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running count of every client, RTP session and HTTP streamer session ever added. Nothing
	 * here decrements it, so it keeps growing as clients leave, unlike getClientCount.
	 */
	private int clientCountTotal = 0;
	/**
	 * Single read-write lock guarding clients, clientCountTotal, the RTP and HTTP streamer session
	 * lists and maps, publishers and lastTouchTime. Getters take the read lock and copy; mutators
	 * take the write lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Two shared-object stores: the first is built with false and the second with true, matching
	 * the persist flag that getSharedObjects and the listener methods use to pick between them.
	 * Only the second is given a storage directory and loaded, in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	private List<IClientNotify> clientListeners = new ArrayList<IClientNotify>();
	private List<IModuleNotify> moduleListeners = new ArrayList<IModuleNotify>();
	private List<IMediaWriterActionNotify> mediaWriterListeners = new ArrayList<IMediaWriterActionNotify>();

	/**
	 * Running traffic totals for the whole instance, fed by updateIOPerformance and by each client
	 * or session as it is removed, so bytes from departed connections stay counted.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-type totals, one slot per traffic kind: slot 0 for clients, 1 for RTP sessions, and 2, 3
	 * and 4 for HTTP streamer sessions of protocol 1, 0 and 2. This pairing follows
	 * updateIOPerformance(int) and removeHTTPStreamerSession.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[6];
	
	/**
	 * Snapshots taken by the addIOPerformance methods at their previous call, so each call adds
	 * only what changed since then; they stay null until the first call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter[] lastIOPerformanceByType = new IOPerformanceCounter[6];
    
	/**
	 * Counts connections for the instance. The constructor registers a ConnectionNotifier on it
	 * and, after the config loads, attaches connectionValidator.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Nine license counters, each created in the constructor with its own index as type and
	 * sharing licenseValidator; getLicenseCounter looks them up by that index.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters, indexed by ConnectionHolder.getConnectionType() inside
	 * ConnectionNotifier, so every type reported must fall in 0 to 5.
	 */
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private ElapsedTimer elapsedTimer = new ElapsedTimer();																	// when was the application instance started
    /**
     * Wall-clock time from System.currentTimeMillis of the latest client, RTP or HTTP session
     * removal. It stays 0 until something is removed or setClientRemoveTime is called.
     */
    private long clientRemoveTime = 0;
    
    /**
     * Two views of the same play-stream index, kept in step: name to every stream playing it, and
     * stream to its single name. Both are read and changed only while holding the monitor of
     * playStreamsByName.
     */
    private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
    private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
    /**
     * Media caster streams for this instance, created in the constructor; shutdown, watchdog,
     * reset and start calls all go through it.
     */
    private MediaCasterStreamMap mediaCasterStreams = null;
    private List<IMediaCasterNotify> mediaCasterListeners = new ArrayList<IMediaCasterNotify>();
	private List<IMediaReaderActionNotify> mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>();
	private List<ILiveStreamPacketizerActionNotify> packetizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>();
	private List<ILiveStreamTranscoderNotify> transcoderListeners = new ArrayList<ILiveStreamTranscoderNotify>();
	
	/**
	 * Module callbacks such as onDisconnect and onAppStop are dispatched through modFunctions.
	 * moduleList holds the loaded module items that notifyModuleLoadAll and getModuleInstance
	 * walk.
	 */
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	
    /**
     * Used only when the application has no vhost. Otherwise the constructor overwrites these
     * three, plus pending write bytes, buffer time and RTP idle frequency, with the vhost's
     * values.
     */
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
	private int maximumSetBufferTime = 0;
    private String repeaterOriginUrl = null;
    private String repeaterQueryString = null;
    private String[] allowDomains = null;
    /**
     * -1 leaves each client's own idle frequency alone, because initClient applies it only when it
     * is above 0.
     */
    private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";
    /**
     * Fallback returned by both RTP authentication getters while their own method is still null.
     */
    private String defaultAuthMethod = FileChunk.copyValueOf(-56 - 23, "");
    private String rtpPublishAuthMethod = null;
    private String rtpPlayAuthMethod = null;
	private int rtpAvSyncMethod = 1;
	private int rtpMaxRtcpWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * RTP sessions in two views: every session, and sessions grouped by the stream name of their
	 * RTSP stream. Both are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	/**
	 * HTTP streamer sessions in three views: all sessions, sessions per protocol index 0 to 3,
	 * and, per protocol, a map from stream name to sessions. The constructor fills every array
	 * slot, so readers never meet a null slot. All three views are guarded by clientsLock.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	@SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[4];
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[4];

	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * Upper bound on how many missing directory levels createMissingDirs will walk up from a
	 * storage path; at 0 or below it creates nothing.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	/**
	 * Trimmed, non-empty names parsed from the list strings by the matching setters. Each list is
	 * guarded by synchronizing on itself, and the contains methods compare names exactly.
	 */
	private List<String> packetizerNames = new ArrayList<String>();
	private List<String> transcoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	
	/**
	 * Defaults to this instance, whose resolvePlayAlias and resolveStreamAlias use alias files.
	 * setStreamNameAliasProvider swaps in another resolver for every internalResolve call.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Cache of HTTP streamer application contexts keyed by streamer name, filled lazily by
	 * getHTTPStreamerApplicationContext and guarded by its own monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null until the first range is added; while it is null, isRTPIncomingDatagramPortValid
	 * rejects every port.
	 */
	private List<DatagramPortRange> rtpIncomingPortRanges = null;
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * Time of the last touch(), -1 until then; read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.copyValueOf(-31 - 48, "");
	private String rtspConnectionAddressType = Base64.valueOf("", 381 / 89);
	private String rtspOriginIpAddress = FileChunk.copyValueOf(35 * 9, "");
	private String rtspOriginAddressType = Base64.valueOf("", 49);
	private boolean validateFMLEConnections = false;
	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private List<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>();
	private List<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new ArrayList<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;
	
	/**
	 * Builds the instance in a fixed order. First come the objects that need a back reference to
	 * this, then the notifier on connectionCounter, then every per-type array slot, then the vhost
	 * defaults. The config is loaded after the vhost values are copied, so anything it sets on
	 * this instance overrides them. The connection validator is attached last.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		// An empty name is replaced with a default here; a null name would throw
		// NullPointerException inside that check.
		this.name = fixName(name);
		this.application = application;
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);
		
		for(int i=0; i<httpStreamerSessionsByNameAndProtocol.length; i++)
		{
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		}
		
		for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
		{
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		}
		
		// Fills two arrays in one loop, which relies on ioPerformanceByType and
		// connectionCounterSimples both having six slots. Resizing one without the other leaves
		// null slots or throws ArrayIndexOutOfBoundsException.
		for(int i=0; i<ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}
		
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Without a vhost the field defaults stay, for example applicationTimeout 6000 and
		// pingTimeout 12000.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		loadAppConfig();
		
		connectionCounter.setConnectionValidator(connectionValidator);
		
	}

	/**
	 * Must run after construction. getRsoStoragePath reads rsoStorageDir, which the config load
	 * may have set; when it is empty, the default folders are created before the persistent shared
	 * objects are loaded from there.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}
	
	/**
	 * Applies the instance's access, list and stream settings to a newly arrived client, records
	 * it, and then tells client listeners. The listeners are called after the write lock is
	 * released, so their callbacks can call getClients or getClientCount without holding up other
	 * threads on clientsLock.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(this.streamType);
		client.setAcceptConnection(this.acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// Example: with clientIdleFrequency at its default of -1 the client keeps its own value;
		// with 500 the client is set to 500.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		clientsLock.writeLock().lock();
		try
		{
			this.clients.add(client);
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 1311 / 207) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		this.notifyClientConnect(client);
	}
	
	/**
	 * Rebuilds an expected key from ModuleConnect.keyMaterial and compares it byte by byte with
	 * infoKey. Each byte is XOR-ed with bytes of two BigIntegers from MediaStreamBase.sinfo, taken
	 * at offsets (i+11) and (i+8) wrapped by their lengths. On the first mismatch it logs both
	 * bytes and ends the JVM with status 1. infoKey must be at least as long as keyMaterial and
	 * both sinfo entries must be present, otherwise an exception is thrown instead.
	 */
	private  static void verifyModuleKey(byte[] infoKey)
	{
		byte[]	keyArr=new byte[ModuleConnect.keyMaterial.length];									
		System.arraycopy(ModuleConnect.keyMaterial, 0, keyArr, 0, ModuleConnect.keyMaterial.length);										// Copy static array to "instance" array
	    
		BigInteger s1Obj=(BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(17 * 41,""));
		BigInteger s2Obj=(BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(41 * 3,""));
		
		byte[] s1Arr=s1Obj.toByteArray();
		byte[] s2Arr=s2Obj.toByteArray();
		
		for (int i=0; i < ModuleConnect.keyMaterial.length; i++)
		{
	    	// Example of the wrap: with a 5-byte s1Arr, i = 0 reads index 1 and i = 4 reads index
	    	// 0, since (4+11) % 5 = 0.
	    	keyArr[i]=(byte) (keyArr[i] ^ s1Arr[(i+11) % s1Arr.length]);
	    	keyArr[i]=(byte) (keyArr[i] ^ s2Arr[(i+8) % s2Arr.length]);
			
			if (infoKey[i] != keyArr[i])					// Code to test Key array hasn't been modified
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-37 - -33, "")+infoKey[i]+""+keyArr[i]);
				System.exit(1);									// kill server
			}
		}
    }
	
	/**
	 * Tears a client down in a set order: modules hear of it first, then client listeners, then it
	 * leaves both shared-object stores and the clients list. Its traffic is then folded into
	 * ioPerformance and slot 0 so the instance totals keep it. connectionCounter.disconnect is
	 * called with a derived key array, and that same array is then checked by verifyModuleKey. The
	 * client must be a Client, or the casts throw ClassCastException.
	 */
	public void shutdownClient(IClient client)
	{
	    this.getModFunctions().onDisconnect(client);
	    notifyClientDisconnect(client);
	    sharedObjects.removeClient(client);
	    persistentSharedObjects.removeClient(client);
	    clientsLock.writeLock().lock();
		try
		{
			this.clients.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 10 + 43) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		((Client)client).addIOPerformance(this.ioPerformance);
		((Client)client).addIOPerformance2(this.ioPerformanceByType[0]);
		
		byte[]	keyArr=new byte[ModuleConnect.keyMaterial.length];									
		System.arraycopy(ModuleConnect.keyMaterial, 0, keyArr, 0, ModuleConnect.keyMaterial.length);										// Copy static array to "instance" array
	    
		// Each byte j of the copy is XOR-ed with piArr[(j+11) % piArr.length]; for example, with a
		// 4-byte piArr, j = 0 uses index 3 and j = 1 uses index 0.
		BigInteger piObj=(BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 29 * 17));
		byte[] piArr=piObj.toByteArray();
		for (int j=0; j < keyArr.length; j++)
		{
	    	keyArr[j]=(byte) (keyArr[j] ^ piArr[(j+11) % piArr.length]);
		}
		connectionCounter.disconnect(((Client)client).getConnectionHolder(), keyArr);
		
	    verifyModuleKey(keyArr);
	    
		// Stamped only after every other step has run, so getClientRemoveTime reflects a completed
		// removal.
		clientRemoveTime = System.currentTimeMillis();
	}
	
	/**
	 * Kills every client of this instance through the vhost while holding the vhost's application
	 * write lock. The clients are copied under the read lock and the loop walks that copy, so
	 * removals from clients caused by killing cannot disturb the iteration. A failure on one
	 * client is logged and the rest are still killed. A vhost is required, since
	 * getApplicationLock is called on it directly.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			List<IClient> list = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				list.addAll(this.clients);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(38 - -58, "") + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
			
			for(IClient client : list)
			{
				// Null entries are skipped rather than passed to getClientId.
				if (client == null)
					continue;
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 48 + 96) + client.getClientId() + Base64.valueOf("", -37 - 1) + e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(567 / 113, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
			
	}

	
	/**
	 * Stops this instance's media caster streams, then removes the DVR recorder of every stream,
	 * then tells modules through onAppStop, and finally sends an unload notification for each
	 * loaded module.
	 */
	public void shutdown(boolean closeSO, boolean terminateClients)
	{
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
	    this.getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}
	
	/**
	 * Asks the stream map to remove the DVR recorder under each stream's name, one stream at a
	 * time.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Returns the name unchanged unless it is empty, in which case a fixed default name is
	 * returned; a null argument throws NullPointerException at length().
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			name = Base64.valueOf("", -34 - -11);
		return name;
	}

	/**
	 * Loads the instance configuration from the application's config path when that file exists.
	 * Otherwise it asks the bootstrap config URL, adding three URL-encoded parameters: the vhost
	 * name, a fixed value and the application name. With neither a file nor a bootstrap URL it
	 * logs an error naming the missing path, and the instance keeps its defaults.
	 */
	private final void loadAppConfig()
	{
		String configFile = application.getConfigPath();
		if(new File(configFile).exists())
		{
			ApplicationUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFile));
		}
		else
		{
			// Load application instance config from the bootstrap config URL
			if (Bootstrap.getConfigURL()==null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 33 - -28) + configFile);
			}
			else
			{
				// Encoding each value keeps vhost or application names with spaces or reserved
				// characters from breaking the query string.
				String url = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.copyValueOf(73 - 54, "")+URLUtils.encodeValue(this.getVHost().getName())+Base64.valueOf("", 51 - 21)+URLUtils.encodeValue(FileChunk.copyValueOf(108 - 70,""))+FileChunk.copyValueOf(489 / 160, "")+URLUtils.encodeValue(this.getApplication().getName()));
				ApplicationUtils.loadConfigFile(this,url);
			}
		}
	}
	
	/**
	 * Sends a load notification to the module listeners for each module item, looked up by every
	 * key of the module list in that map's iteration order.
	 */
	public void notifyModuleLoadAll()
	{
		for(String moduleName : moduleList.getModuleItems().keySet())
		{
		    ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		    notifyModuleLoad(moduleItem);
		}
	}
	
	/**
	 * Counterpart of notifyModuleLoadAll, called from shutdown; listeners get one unload call per
	 * module item.
	 */
	public void notifyModuleUnloadAll()
	{
		for(String moduleName : moduleList.getModuleItems().keySet())
		{
		    ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		    notifyModuleUnload(moduleItem);
		}
	}
	
	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return this.streams;
	}
	
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * Returns the configured stream storage directory when one is set, without creating anything.
	 * Otherwise it builds the application path, a fixed subfolder and the instance name, creating
	 * each of the two levels with mkdir if absent. Example: application path /srv/app and instance
	 * name east give /srv/app/<subfolder>/east. The path is returned whether or not mkdir
	 * succeeded; exceptions are only logged.
	 */
	public String getStreamStoragePath()
	{
		String path = streamStorageDir;
		
		if (path.length() == 0)
		{
			String	storageDir = application.getApplicationPath() + File.separatorChar + FileChunk.copyValueOf(293 / 79,"");
	        File folder = null;
	        try
	        {
	        	folder = new File(storageDir);
	        	if (!folder.exists())
	        		folder.mkdir();
	        }
	        catch(Exception e)
	        {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(-57 - 40, "") + e.toString());
	        }
	
	        storageDir = storageDir + File.separatorChar + name;
	
	        try
	        {
	        	folder = new File(storageDir);
	        	if (!folder.exists())
	        		folder.mkdir();
	        }
	        catch(Exception e)
	        {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(51 * 7, "") + e.toString());
	        }
	        path = storageDir;
		}
        return path;
	}

	/**
	 * Same construction as getStreamStoragePath for the stream key directory, with its own fixed
	 * subfolder; a configured streamKeyDir is returned as set, with no folders created here.
	 */
	public String getStreamKeyPath()
	{
		String path = streamKeyDir;
		if (path.length() == 0)
		{
			String	storageDir = application.getApplicationPath() + File.separatorChar + Base64.valueOf("", 10 + 12);
	        File folder = null;
	        try
	        {
	        	folder = new File(storageDir);
	        	if (!folder.exists())
	        		folder.mkdir();
	        }
	        catch(Exception e)
	        {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(29 * 39, "") + e.toString());
	        }
	
	        storageDir = storageDir + File.separatorChar + name;
	
	        try
	        {
	        	folder = new File(storageDir);
	        	if (!folder.exists())
	        		folder.mkdir();
	        }
	        catch(Exception e)
	        {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 109 - 97) + e.toString());
	        }
	        path = storageDir;
		}
        return path;
	}

	/**
	 * Same construction for the remote shared object directory, which init uses to locate the
	 * persistent shared objects.
	 */
	public String getRsoStoragePath()
	{
		String path = rsoStorageDir;
		
		if (path.length() == 0)
		{
			String	storageDir = application.getApplicationPath() + File.separatorChar + Base64.valueOf("", 32 - 54);
	        File folder = null;
	        try
	        {
	        	folder = new File(storageDir);
	        	if (!folder.exists())
	        		folder.mkdir();
	        }
	        catch(Exception e)
	        {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(-63 - -4, "") + e.toString());
	        }
	
	        storageDir = storageDir + File.separatorChar + name;
	
	        try
	        {
	        	folder = new File(storageDir);
	        	if (!folder.exists())
	        		folder.mkdir();
	        }
	        catch(Exception e)
	        {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(1 - -22, "") + e.toString());
	        }
	        path = storageDir;
		}
        return path;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	/**
	 * Exposes clientsLock itself, so callers can hold it across several reads of this instance's
	 * session collections.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}
	
	/**
	 * Counts clients connected now, unlike getClientCountTotal, which also includes departed
	 * clients and RTP and HTTP sessions.
	 */
	public int getClientCount()
	{
		int numClients = 0;
		clientsLock.readLock().lock();
		try
		{
			numClients = this.clients.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 57 * 47) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return numClients;
	}
	
	public int getClientCountTotal()
	{
		int numClients = 0;
		clientsLock.readLock().lock();
		try
		{
			numClients = clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(674 / 119, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return numClients;
	}
	
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(1 - 10, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns a fresh copy, so callers may iterate or modify it while clients connect and leave
	 * without affecting this instance.
	 */
	public List<IClient> getClients()
	{
		List<IClient> list = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			list.addAll(this.clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(399 / 125, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}
	
	public IClient getClient(int clientIndex)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", 597 / 169));
		return client;
	}
	
	/**
	 * Looks the id up through the vhost instead of this instance's clients list.
	 */
	public IClient getClientById(int clientId)
	{
		IClient client = getVHost().getClient(clientId);
		return client;
	}
	
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}
	
	/**
	 * true selects the persistent store loaded in init; false selects the in-memory one.
	 */
	public ISharedObjects getSharedObjects(boolean persist)
	{
		ISharedObjects so = persist?persistentSharedObjects:sharedObjects;	
		return so;
	}
	
	/**
	 * Registration and every notify method below lock on the list. Registering the same listener
	 * twice means it is called twice, since ArrayList keeps duplicates, and each removal drops one
	 * occurrence.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}
	
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}
	
	/**
	 * Packetizers that are also DVR stream managers go to the DVR stream manager listeners instead
	 * of the packetizer listeners, so each packetizer event reaches only one of the two lists.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
		else
		{
			List<ILiveStreamPacketizerActionNotify> listenerList = null;
			synchronized(packetizerListeners)
			{
				// The listeners are copied under the lock and called outside it. A callback may
				// therefore add or remove listeners without a ConcurrentModificationException, and
				// a slow callback does not block registration. A listener removed during dispatch
				// may still get this event.
				listenerList = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
			}
			for(ILiveStreamPacketizerActionNotify lsListener : listenerList)
				lsListener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}
	
	/**
	 * Uses the same DVR routing as the create notice, so create, init and destroy for a given
	 * packetizer arrive on the same listener list.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer )
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
		else
		{
			List<ILiveStreamPacketizerActionNotify> listenerList = null;
			synchronized(packetizerListeners)
			{
				listenerList = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
			}
			for(ILiveStreamPacketizerActionNotify lsListener : listenerList)
				lsListener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}
	
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
		else
		{
			List<ILiveStreamPacketizerActionNotify> listenerList = null;
			synchronized(packetizerListeners)
			{
				listenerList = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
			}
			for(ILiveStreamPacketizerActionNotify lsListener : listenerList)
				lsListener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}
	
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}
	
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}
	
	/**
	 * Unlike the packetizer notices, there is no DVR routing here; every transcoder listener
	 * receives the transcoder and its stream.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> listenerList = null;
		synchronized(transcoderListeners)
		{
			listenerList = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for(ILiveStreamTranscoderNotify lsListener : listenerList)
			lsListener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
	}
	
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> listenerList = null;
		synchronized(transcoderListeners)
		{
			listenerList = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for(ILiveStreamTranscoderNotify lsListener : listenerList)
			lsListener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
	}
	
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> listenerList = null;
		synchronized(transcoderListeners)
		{
			listenerList = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for(ILiveStreamTranscoderNotify lsListener : listenerList)
			lsListener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
	}
	
	/**
	 * Media reader listeners receive create, init, open, metadata extraction and close events;
	 * only create is sent without a stream.
	 */
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}
	
	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}
	
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		List<IMediaReaderActionNotify> listenerList = null;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify lsListener : listenerList)
			lsListener.onMediaReaderCreate(mediaReader);
	}
	
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenerList = null;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify lsListener : listenerList)
			lsListener.onMediaReaderInit(mediaReader, stream);
	}
	
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenerList = null;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify lsListener : listenerList)
			lsListener.onMediaReaderOpen(mediaReader, stream);
	}
	
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenerList = null;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify lsListener : listenerList)
			lsListener.onMediaReaderExtractMetaData(mediaReader, stream);
	}
	
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenerList = null;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify lsListener : listenerList)
			lsListener.onMediaReaderClose(mediaReader, stream);
	}
	
	/**
	 * Both overloads add to the same list, so an IMediaCasterNotify2 listener also receives the
	 * basic events. removeMediaCasterListener accepts either kind, because IMediaCasterNotify2 is
	 * an IMediaCasterNotify.
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}
	
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}
	
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}
	
	/**
	 * The basic events (create, destroy, register, unregister and source stream) go to every media
	 * caster listener.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
			lsListener.onMediaCasterCreate(mediaCaster);
	}
	
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
			lsListener.onMediaCasterDestroy(mediaCaster);
	}
	
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
			lsListener.onRegisterPlayer(mediaCaster, player);
	}
	
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
			lsListener.onUnRegisterPlayer(mediaCaster, player);
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
			lsListener.onSetSourceStream(mediaCaster, sourceStream);
	}
	
	/**
	 * Connection and stream start or stop events exist only on IMediaCasterNotify2, so listeners
	 * that implement only the basic interface are skipped here.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
		{
			if (lsListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)lsListener).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
		{
			if (lsListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)lsListener).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
		{
			if (lsListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)lsListener).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
		{
			if (lsListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)lsListener).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenerList = null;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify lsListener : listenerList)
		{
			if (lsListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)lsListener).onStreamStop(mediaCaster);
		}
	}
	
	/**
	 * Client listeners hear of connects from initClient and of disconnects from shutdownClient;
	 * accept and reject come from whoever calls notifyClientAccept or notifyClientReject.
	 */
	public void addClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(listener);
		}
	}
	
	public void removeClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(listener);
		}
	}
	
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}
	
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}
	
	/**
	 * Called with the finished file; each media writer listener gets the same stream and File.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File streamFile)
	{
		List<IMediaWriterActionNotify> listenerList = null;
		synchronized(mediaWriterListeners)
		{
			listenerList = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for(IMediaWriterActionNotify lsListener : listenerList)
			lsListener.onWriteComplete(stream, streamFile);
	}
	
	/**
	 * Every listener receives the same keyMap object in registration order, so entries one
	 * listener adds or changes are visible to the listeners after it and to the caller.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String,Object> keyMap)
	{
		List<IMediaWriterActionNotify> listenerList = null;
		synchronized(mediaWriterListeners)
		{
			listenerList = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for(IMediaWriterActionNotify lsListener : listenerList)
		{
			lsListener.onFLVAddMetadata(stream, keyMap);
		}
	}
	
	/**
	 * Module listeners are told of loads through notifyModuleLoadAll and of unloads when the
	 * instance shuts down.
	 */
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}
	
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}
	
	public void notifyModuleLoad(ModuleItem moduleInfo)
	{
		List<IModuleNotify> listenerList = null;
		synchronized(moduleListeners)
		{
			listenerList = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for(IModuleNotify lsListener : listenerList)
			lsListener.onModuleLoad(moduleInfo);
	}
	
	public void notifyModuleUnload(ModuleItem moduleInfo)
	{
		List<IModuleNotify> listenerList = null;
		synchronized(moduleListeners)
		{
			listenerList = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for(IModuleNotify lsListener : listenerList)
			lsListener.onModuleUnload(moduleInfo);
	}
	
	public void notifyClientConnect(IClient client)
	{
		List<IClientNotify> listenerList = null;
		synchronized(clientListeners)
		{
			listenerList = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify lsListener : listenerList)
			lsListener.onClientConnect(client);
	}
	
	public void notifyClientDisconnect(IClient client)
	{
		List<IClientNotify> listenerList = null;
		synchronized(clientListeners)
		{
			listenerList = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify lsListener : listenerList)
			lsListener.onClientDisconnect(client);
	}

	public void notifyClientAccept(IClient client)
	{
		List<IClientNotify> listenerList = null;
		synchronized(clientListeners)
		{
			listenerList = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify lsListener : listenerList)
			lsListener.onClientAccept(client);
	}

	public void notifyClientReject(IClient client)
	{
		List<IClientNotify> listenerList = null;
		synchronized(clientListeners)
		{
			listenerList = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify lsListener : listenerList)
			lsListener.onClientReject(client);
	}

	/**
	 * Stream listeners are kept by the stream map rather than in a list of this class, so they
	 * follow its locking and notification rules.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}
	
	/**
	 * The persist flag picks the store the same way as getSharedObjects: true for persistent,
	 * false for in-memory.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persist)
	{
		ISharedObjects so = persist?persistentSharedObjects:sharedObjects;	
		so.addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persist)
	{
		ISharedObjects so = persist?persistentSharedObjects:sharedObjects;	
		so.removeSharedObjectListener(listener);
	}

	/**
	 * Refreshes ioPerformance from every live client, RTP session and HTTP streamer session. The
	 * three collections are copied under the read lock, with no copy made when one is empty. Each
	 * connection then adds its figures outside the lock, so clients and sessions can still be
	 * added or removed while the counts are gathered. Returns the same counter object each time,
	 * not a snapshot.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> pClients = null;
		List<RTPSession> pRtpSessions = null;
		List<IHTTPStreamerSession> pHttpSessions = null;
		
		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				pClients = new ArrayList<IClient>();
				pClients.addAll(clients);
			}

			if (rtpSessions.size() > 0)
			{
				pRtpSessions = new ArrayList<RTPSession>();
				pRtpSessions.addAll(rtpSessions);
			}
			
			if (httpStreamerSessions.size() > 0)
			{
				pHttpSessions = new ArrayList<IHTTPStreamerSession>();
				pHttpSessions.addAll(httpStreamerSessions);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(-60 - -8, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		if (pClients != null)
		{
			// Each entry must be a Client, since addIOPerformance is called through that class;
			// any other IClient would throw ClassCastException.
			for(IClient client : pClients)
				((Client)client).addIOPerformance(ioPerformance);
		}

		if (pHttpSessions != null)
		{
			for(IHTTPStreamerSession httSession : pHttpSessions)
				httSession.addIOPerformance(ioPerformance);
		}

		if (pRtpSessions != null)
		{
			for(RTPSession rtpSession : pRtpSessions)
				rtpSession.addIOPerformance(ioPerformance);
		}
		
		return ioPerformance;
	}
	
	/**
	 * Refreshes a single per-type counter; type picks both the slot and the source. Type 0 takes
	 * clients, 1 takes RTP sessions, and 2, 3 and 4 take HTTP streamer sessions of protocol 1, 0
	 * and 2. Example: type 3 reads httpStreamerSessionsByProtocol[0] and adds into
	 * ioPerformanceByType[3]. Type 5 gathers nothing and just returns its slot. A type outside 0
	 * to 5 throws ArrayIndexOutOfBoundsException before the lock is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> pClients = null;
		List<RTPSession> pRtpSessions = null;
		List<IHTTPStreamerSession> pHttpSessions = null;
		
		IOPerformanceCounter ioPerformance2 = ioPerformanceByType[type];
		
		clientsLock.readLock().lock();
		try
		{
			if (type == 0 && clients.size() > 0)
			{
				pClients = new ArrayList<IClient>();
				pClients.addAll(clients);
			}

			if (type == 1 && rtpSessions.size() > 0)
			{
				pRtpSessions = new ArrayList<RTPSession>();
				pRtpSessions.addAll(rtpSessions);
			}
			
			if (type == 2 || type == 3 || type == 4)
			{
				int n = -1;
				switch(type)
				{
					case 2:
						n = 1;
						break;
					case 3:
						n = 0;
						break;
					case 4:
						n = 2;
						break;
				}
				if (n >= 0 && n < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[n].size() > 0)
				{
					pHttpSessions = new ArrayList<IHTTPStreamerSession>();
					pHttpSessions.addAll(httpStreamerSessionsByProtocol[n]);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(162 / 44, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		if (pClients != null)
		{
			for(IClient client : pClients)
				((Client)client).addIOPerformance2(ioPerformance2);
		}

		if (pHttpSessions != null)
		{
			for(IHTTPStreamerSession httSession : pHttpSessions)
				httSession.addIOPerformance2(ioPerformance2);
		}

		if (pRtpSessions != null)
		{
			for(RTPSession rtpSession : pRtpSessions)
				rtpSession.addIOPerformance2(ioPerformance2);
		}
		
		return ioPerformance2;
	}
	
	/**
	 * Adds to the caller's counter only the change in one type's totals since the previous call
	 * with that type. It refreshes the slot, clones it, hands the clone and the previous clone to
	 * addDifference, then keeps the new clone. Example: if the slot had 1000 bytes in at the last
	 * call and 1500 now, the caller's counter grows by 500. Returns the live slot counter, not the
	 * clone.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance(type);
		
		IOPerformanceCounter tmp = ioPerformanceByType[type].clone();
		ioPerformance.addDifference(tmp, lastIOPerformanceByType[type]);
		lastIOPerformanceByType[type] = tmp;
		
		return ioPerformanceByType[type];
	}

	/**
	 * Same difference logic over the instance-wide counter, with its own snapshot in
	 * lastIOPerformance, so calls here and calls to the typed version do not disturb each other.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance();
		
		IOPerformanceCounter tmp = this.ioPerformance.clone();
		ioPerformance.addDifference(tmp, lastIOPerformance);
		lastIOPerformance = tmp;
		
		return this.ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return this.ioPerformance;
	}

	/**
	 * Returns the slot as it stands, without refreshing; an out-of-range type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceByType[type];
	}

	/**
	 * Returns the number of in messages received.
	 * This includes all messages from all clients who have ever been connected.
	 * This count does not decrement if a client disconnects.
	 * @return number of messages
	 */
	public long getMessagesInCount()
	{
		// Reads the accumulated counter without calling updateIOPerformance, so this getter and
		// the ones below are as current as the last refresh or removal that fed ioPerformance.
		return ioPerformance.getMessagesInCount();
	}
	
	/**
	 * Returns the number of in messages per second.
	 * @return number of messages per second
	 */
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}
	
	/**
	 * Returns the number of out messages sent.
	 * This includes all messages from all clients who have ever been connected.
	 * This count does not decrement if a client disconnects.
	 * @return number of messages
	 */
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}
	
	/**
	 * Returns the number of out messages per second.
	 * @return number of messages per second
	 */
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}
	
	/**
	 * Returns the number of incoming bytes.
	 * This includes all bytes from all clients who have ever been connected.
	 * This count does not decrement if a client disconnects.
	 * @return number of bytes
	 */
	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	/**
	 * Returns the number of incoming bytes per second.
	 * @return number of bytes per second
	 */
	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	/**
	 * Returns the number of outgoing bytes.
	 * This includes all bytes from all clients who have ever been connected.
	 * This count does not decrement if a client disconnects.
	 * @return number of bytes
	 */
	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	/**
	 * Returns the number of outgoing bytes per second.
	 * @return number of bytes per second
	 */
	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * id is a connection type, the same index ConnectionNotifier uses; valid ids are 0 to 5.
	 */
	public ConnectionCounterSimple getConnectionCounter(int id)
	{
		return connectionCounterSimples[id];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}
	
	/**
	 * Date that the application instance was started.
	 * @return String containing the date and time.
	 */
	public String getDateStarted()
	{
		return this.elapsedTimer.getDateString();
	}

	/**
	 * Time the application instance has been running.
	 * @return String containing the duration.
	 */
	public String getTimeRunning()
	{
		return this.elapsedTimer.getTimeString();
	}

	/**
	 * Time the application instance has been running.
	 * @return the duration in seconds.
	 */
	public double getTimeRunningSeconds()
	{
		return this.elapsedTimer.getTimeSeconds();
	}

    public void updateLoggingDuration()
	{
		// Publishes the running time as a global log value by dividing the timer's time by 1000.0;
		// for example, 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 28 + 73), new Double(elapsedTimer.getTime()/1000.0d));
	}

	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	public void broadcastMsg(List<IClient> clients, String callMethod)
	{
		broadcastMsg(clients, callMethod, null);
	}

	/**
	 * Converts the parameters to AMF once and reuses the array for every client. Each entry is
	 * cast to Client before the null check, so null entries are skipped but any other IClient
	 * implementation throws ClassCastException. The caller's list is walked without clientsLock.
	 */
	public void broadcastMsg(List<IClient> clients, String callMethod, Object ... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		for(IClient iClient : clients)
		{
			Client client = (Client)iClient;
			if (client == null)
				continue;
			
			client.callInternal(callMethod, null, amfParams);
		}
	}
	
	public void broadcastMsg(String callMethod)
	{
		broadcastMsg(callMethod, null);
	}

	/**
	 * Broadcasts to every connected client. The client list is copied under the read lock with an
	 * unchecked cast that treats every IClient as a Client. The calls are made after the lock is
	 * released, so a slow client does not hold up connects and disconnects.
	 */
	@SuppressWarnings("unchecked")
	public void broadcastMsg(final String method, Object ... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		
		List<Client> list = null;
		clientsLock.readLock().lock();
		try
		{
			list = new ArrayList<Client>((List<Client>)(List<?>)this.clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(69 + 9, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for(Client client : list)
			client.callInternal(method, null, amfParams);
		
	}

	/**
	 * Add play stream by name to a map that is maintained for ease of discovery.
	 * @param stream
	 * @param streamName
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		// Drops any earlier name for the same stream first, so each stream appears in at most one
		// name's list. Example: a stream listed under a and then added under b ends up in b's list
		// only, and a's entry disappears if the stream was its last one.
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(stream);
			playStreamNames.put(stream, streamName);
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				streamList.add(stream);
			else
			{
				streamList = new ArrayList<IMediaStream>();
				streamList.add(stream);
				playStreamsByName.put(streamName, streamList);
			}
		}
	}

	/**
	 * Removes play stream by name from a map that is maintained for ease of discovery.
	 * @param stream
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		// Does nothing for a stream that was never added. Name lists that become empty are
		// removed, so every key in playStreamsByName has at least one stream and
		// getPlayStreamCountsByName never reports 0.
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if (streamName != null)
			{
				playStreamNames.remove(stream);
				List<IMediaStream> streamList = playStreamsByName.get(streamName);
				if (streamList != null)
				{
					streamList.remove(stream);
					if (streamList.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}
	
	/**
	 * Returns a new map of counts taken under the lock; it does not change as streams come and go
	 * afterwards.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		synchronized(playStreamsByName)
		{
			for(String streamName : playStreamsByName.keySet())
				countMap.put(streamName, new Integer(playStreamsByName.get(streamName).size()));
		}
		return countMap;
	}
	
	public int getPlayStreamCount(String streamName)
	{
		int playStreamCount = 0;
		synchronized(playStreamsByName)
		{
			List<IMediaStream> playStreams = playStreamsByName.get(streamName);
			if (playStreams != null)
				playStreamCount = playStreams.size();
		}
		return playStreamCount;
	}
	
	/**
	 * Returns null rather than an empty list when nothing plays that name; otherwise returns a
	 * copy of the list.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> streamList = null;
		synchronized(playStreamsByName)
		{
			streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				streamList = new ArrayList<IMediaStream>(streamList);
		}
		return streamList;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * Delegates watchdog work to the media caster stream map; nothing else is checked here.
	 */
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	/**
	 * Null when no module is registered under that name.
	 */
	public Object getModuleInstance(String name)
	{
		Object ret = null;
		ModuleItem moduleItem = moduleList.getModuleItem(name);
		if (moduleItem != null)
			ret = moduleItem.getInstance();
		return ret; 
	}

	/**
	 * Returns the published stream's src value, or -1 when the stream map has no stream of that
	 * name.
	 */
	public int getPublishStreamIdByName(String name)
	{
		int streamId = -1;
		IMediaStream stream = streams.getStream(name);
		if (stream != null)
			streamId = stream.getSrc();
		
		return streamId;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits the string on a fixed separator, trims each piece and keeps the non-empty ones.
	 * allowDomains becomes null for a null input and also when every piece is blank, never an
	 * empty array, so a single null check covers both cases.
	 */
	public void parseAllowDomains(String allowDomainsStr)
	{
		if (allowDomainsStr == null)
		{
			allowDomains = null;
			return;
		}
		
		allowDomains = null;
		ArrayList<String> list = new ArrayList<String>();
		String[] domainList = allowDomainsStr.split(FileChunk.copyValueOf(-10 - 28,""));
		for(int i=0; i<domainList.length; i++)
		{
			String item = domainList[i].trim();
			if (item.length() > 0)
				list.add(item);
		}
		
		if (list.size() > 0)
		{
			allowDomains = list.toArray(new String[0]);
		}
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	/**
	 * Expands environment-style variables in a configured directory through
	 * SystemUtils.expandEnvironmentVariables. The variable map holds the vhost name and home path
	 * (only when a vhost exists), the application name and the instance name, each under a fixed
	 * key. The input and the result are logged at debug level.
	 */
	public String decodeStorageDir(String baseDir)
	{
		Map<String, String> props = new HashMap<String, String>();
		
		if (this.getVHost() != null)
		{
			props.put(Base64.valueOf("", 33 * 55), this.getVHost().getName());
			props.put(Base64.valueOf("", 28 + 36), this.getVHost().getHomePath());
		}
		
		props.put(FileChunk.copyValueOf(38 + 24, ""), this.getApplication().getName());
		
		if (this != null)
		{
			props.put(FileChunk.copyValueOf(11 - 9,""), this.getName());
		}
		
		String outDir = SystemUtils.expandEnvironmentVariables(baseDir, props);
		WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-66 - -43, "") + baseDir + "" + outDir);
		return outDir;
	}
	
    /**
     * Creates the missing directories of dirString from the nearest existing ancestor down. The
     * first loop climbs parent by parent, pushing each missing path piece to the front of list so
     * it ends up in root-to-leaf order. It stops at an existing folder, at the top of the path, or
     * after maxStorageDirDepth levels. Example: for /data/a/b/c with only /data present, list
     * becomes /a, /b, /c, and the second loop makes /data/a, then /data/a/b, then /data/a/b/c.
     */
    private final void createMissingDirs(String dirString)
    {
		if (maxStorageDirDepth <= 0)
			return;

    	ArrayList<String> list = new ArrayList<String>();
		
    	File folder = new File(dirString.replace("",""));
    	WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 307 / 50) + folder);
    	
    	int dirLevels = 0;
    	while(!folder.exists())
    	{
    		String parentPath = folder.getParent();
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(102 - 99, "") + parentPath);
    		if (parentPath == null)
    			break;
    		// dirDiff is the tail the parent lacks, normally starting with the separator, so
    		// appending it to the parent's absolute path rebuilds the child.
    		String dirDiff = folder.toString().substring(parentPath.length(), folder.toString().length());
    		WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 47 * 45) + dirDiff);
    		list.add(0, dirDiff);
    		folder = new File(parentPath);
    		
    		if (++dirLevels >= this.maxStorageDirDepth)
    		{
				WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", -15 - 23) + maxStorageDirDepth + Base64.valueOf("", 107 + 115) + dirString);
				break;
    		}
    	}
    	
    	// Hitting the depth limit creates nothing, not even the levels already found. With the
    	// default of 25, a path missing 25 or more levels is left untouched.
    	if (dirLevels >= this.maxStorageDirDepth)
    		return;
    	
    	String newDirPath = folder.getAbsolutePath();
    	
    	// Only an exception stops this loop; mkdir returning false does not.
    	for(int i=0; i<list.size(); i++)
    	{
    		newDirPath = newDirPath + list.get(i);
    		File newDir = new File(newDirPath);
        	try
        	{
        		WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 15 - 45) + newDir);
    			newDir.mkdir();
        	}
        	catch(Exception e)
        	{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 833 / 150) + newDirPath +  FileChunk.copyValueOf(599 / 113, "") + e.toString());
        		break;
        	}
    	}
    }

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}
	
	/**
	 * The stored value is the expanded path, so getStreamStorageDir returns it after variable
	 * expansion. Its folders are created immediately, subject to maxStorageDirDepth.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createMissingDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}
	
	/**
	 * Same expand-then-create handling as setStreamStorageDir, applied to the stream key
	 * directory.
	 */
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createMissingDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}
	
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createMissingDirs(this.rsoStorageDir);
	}
    
    public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}
	
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}
	
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * Falls back to defaultAuthMethod while no publish method has been set; setting null restores
	 * the fallback.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthMethod != null?rtpPublishAuthMethod:defaultAuthMethod;
	}
	
	public void setRTPPublishAuthenticationMethod(String authMethod)
	{
		rtpPublishAuthMethod = authMethod;
	}

	/**
	 * Same fallback for play; the publish and play methods are set independently.
	 */
	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthMethod != null?rtpPlayAuthMethod:defaultAuthMethod;
	}
	
	public void setRTPPlayAuthenticationMethod(String authMethod)
	{
		rtpPlayAuthMethod = authMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRtcpWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		rtpMaxRtcpWaitTime = maxRTCPWaitTime;
	}
	
	public int getRTPAVSyncMethod()
	{
		return rtpAvSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int rtpAvSyncMethod)
	{
		this.rtpAvSyncMethod = rtpAvSyncMethod;
	}
	
	/**
	 * Returns a new list, empty when no session is registered for the name; the copy is made under
	 * the read lock.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> list = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> listIn = rtpSessionsByName.get(streamName);
			if (listIn != null)
				list.addAll(listIn);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 926 / 202) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}
	
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> list = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			list.addAll(this.rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(53 - -41, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}
	
	/**
	 * Counts per stream name from rtpSessionsByName; names with no sessions are absent, because
	 * removeRTPSession drops empty lists.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			for(String streamName : rtpSessionsByName.keySet())
				countMap.put(streamName, new Integer(rtpSessionsByName.get(streamName).size()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(240 / 50, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return countMap;
	}
	
	public int getRTPSessionCount(String streamName)
	{
		int playStreamCount = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> playSessions = rtpSessionsByName.get(streamName);
			if (playSessions != null)
				playStreamCount = playSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 715 / 117) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return playStreamCount;
	}
	
	public int getRTPSessionCount()
	{
		int numClients = 0;
		clientsLock.readLock().lock();
		try
		{
			numClients = this.rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(28 + 68, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return numClients;
	}
	
	/**
	 * Adds the session to the full list and counts it in clientCountTotal. Unlike
	 * registerPlayRTPSession, it does not check for an existing entry or index by stream name. A
	 * session added here is found by getRTPSessions() but not by getRTPSessions(name) until it is
	 * registered.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			this.rtpSessions.add(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(19 + 36, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its RTSP stream's name when both exist, and adds it to the full
	 * list if absent. Because of the contains checks, a second call for the same session changes
	 * nothing and does not raise clientCountTotal again.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
	    	RTPStream rtspStream = rtpSession.getRTSPStream();
	    	
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
					if (rtpSessions == null)
					{
			    		rtpSessions = new ArrayList<RTPSession>();
			    		rtpSessionsByName.put(streamName, rtpSessions);
					}
					
					if (!rtpSessions.contains(rtpSession))
						rtpSessions.add(rtpSession);
				}
			}
			
			if (!this.rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				this.rtpSessions.add(rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 1239 / 187) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
	}

	/**
	 * Folds the session's traffic into ioPerformance and slot 1 before taking the lock. It then
	 * removes the session from its name list, deleting that list when it becomes empty, and from
	 * the full list.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(this.ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceByType[1]);
		
		clientsLock.writeLock().lock();
		try
		{
	    	RTPStream rtspStream = rtpSession.getRTSPStream();
	    	
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
					if (rtpSessions != null)
					{
						rtpSessions.remove(rtpSession);
						if (rtpSessions.size() <= 0)
				    		rtpSessionsByName.remove(streamName);
					}
				}
			}
			
			clientRemoveTime = System.currentTimeMillis();
			this.rtpSessions.remove(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 988 / 152) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * n is a protocol index; outside 0 to 3 the result is an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int n)
	{
		List<IHTTPStreamerSession> list = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (n >= 0 && n < httpStreamerSessionsByProtocol.length)
			{
				list.addAll(httpStreamerSessionsByProtocol[n]);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 40 - -6) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> list = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			list.addAll(this.httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(1417 / 232, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int n, String streamName)
	{
		List<IHTTPStreamerSession> list = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (n >= 0 && n < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> listIn = httpStreamerSessionsByNameAndProtocol[n].get(streamName);
				if (listIn != null)
					list.addAll(listIn);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(81 + 95, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}
	
	/**
	 * Gathers the sessions for one name across all four protocol maps into one new list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> list = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for(int i=0; i<this.httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> listIn = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (listIn != null)
					list.addAll(listIn);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(39 - -41, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}
	
	/**
	 * Counts for one protocol; an invalid n gives an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int n)
	{
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (n >= 0 && n < this.httpStreamerSessionsByNameAndProtocol.length)
			{
				for(String streamName : httpStreamerSessionsByNameAndProtocol[n].keySet())
					countMap.put(streamName, new Integer(httpStreamerSessionsByNameAndProtocol[n].get(streamName).size()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(1279 / 235, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return countMap;
	}
	
	/**
	 * Sums the per-protocol counts; for example, two sessions under protocol 0 and one under
	 * protocol 2 give 3.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int playStreamCount = 0;
		clientsLock.readLock().lock();
		try
		{
			for(int i=0; i<this.httpStreamerSessionsByNameAndProtocol.length; i++)
			{
				List<IHTTPStreamerSession> playSessions = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (playSessions != null)
					playStreamCount += playSessions.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(-16 - 52, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return playStreamCount;
	}
	
	public int getHTTPStreamerSessionCount(int n, String streamName)
	{
		int playStreamCount = 0;
		clientsLock.readLock().lock();
		try
		{
			if (n >= 0 && n < this.httpStreamerSessionsByNameAndProtocol.length)
			{
				List<IHTTPStreamerSession> playSessions = httpStreamerSessionsByNameAndProtocol[n].get(streamName);
				if (playSessions != null)
					playStreamCount = playSessions.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 14 - 4) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return playStreamCount;
	}
	
	public int getHTTPStreamerSessionCount(int n)
	{
		int playStreamCount = 0;
		clientsLock.readLock().lock();
		try
		{
			if (n >= 0 && n < this.httpStreamerSessionsByNameAndProtocol.length)
			{
				playStreamCount = httpStreamerSessionsByProtocol[n].size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(119 - 1, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return playStreamCount;
	}
	
	public int getHTTPStreamerSessionCount()
	{
		int numClients = 0;
		clientsLock.readLock().lock();
		try
		{
			numClients = this.httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(101 + 48, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return numClients;
	}
	
	/**
	 * Every session joins the full list and is counted in clientCountTotal. Only a protocol index
	 * of 0 to 3 also adds it to that protocol's list and, when it has a stream name, to that
	 * protocol's name map. Duplicates are skipped in the name map but not in the per-protocol
	 * list.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			this.httpStreamerSessions.add(httpStreamerSession);
			
		    int n = httpStreamerSession.getSessionProtocol();
		    if (n >= 0 && n < this.httpStreamerSessionsByProtocol.length)
	    	{
		    	httpStreamerSessionsByProtocol[n].add(httpStreamerSession);
		    	String streamName = httpStreamerSession.getStreamName();
		    	if (streamName != null)
		    	{
		    		List<IHTTPStreamerSession> httpStreamerSessions = httpStreamerSessionsByNameAndProtocol[n].get(streamName);
		    		if (httpStreamerSessions == null)
		    		{
		    			httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
		    			httpStreamerSessionsByNameAndProtocol[n].put(streamName, httpStreamerSessions);
		    		}
		    		if (!httpStreamerSessions.contains(httpStreamerSession))
		    			httpStreamerSessions.add(httpStreamerSession);
		    	}
	    	}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(98 + 77, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds traffic into ioPerformance and the typed slot first, mapping protocol 0 to slot 3, 1
	 * to slot 2 and 2 to slot 4, the same pairing updateIOPerformance(int) uses; protocol 3 feeds
	 * only the instance total. Then, under the write lock, it removes the session from every view
	 * and drops name lists that become empty.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		httpStreamerSession.addIOPerformance(this.ioPerformance);
		int n = httpStreamerSession.getSessionProtocol();
		if (n == 0)
			httpStreamerSession.addIOPerformance2(ioPerformanceByType[3]);
		else if (n == 1)
			httpStreamerSession.addIOPerformance2(ioPerformanceByType[2]);
		else if (n == 2)
			httpStreamerSession.addIOPerformance2(ioPerformanceByType[4]);
		
		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			this.httpStreamerSessions.remove(httpStreamerSession);
			
		    n = httpStreamerSession.getSessionProtocol();
		    if (n >= 0 && n < this.httpStreamerSessionsByProtocol.length)
	    	{
		    	httpStreamerSessionsByProtocol[n].remove(httpStreamerSession);
		    	String streamName = httpStreamerSession.getStreamName();
		    	if (streamName != null)
		    	{
		    		List<IHTTPStreamerSession> httpStreamerSessions = httpStreamerSessionsByNameAndProtocol[n].get(streamName);
		    		if (httpStreamerSessions != null)
		    		{
		    			httpStreamerSessions.remove(httpStreamerSession);
		    			if (httpStreamerSessions.size() <= 0)
		    				httpStreamerSessionsByNameAndProtocol[n].remove(streamName);
		    		}
		    	}
	    	}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(9 * 11, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Publishers share clientsLock with clients and sessions; the getter returns a copy.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> list = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			list.addAll(publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(810 / 210, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}
	
	public int getPublisherCount()
	{
		int publisherCount = 0;
		clientsLock.readLock().lock();
		try
		{
			publisherCount = publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(1 + 103, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return publisherCount;
	}
	
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(387 / 59, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 32 + 65) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}
	
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}
	
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}
	
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	/**
	 * Stores the raw string, then rebuilds packetizerNames from it: split on a fixed separator,
	 * trim, and drop empty pieces. Names the vhost does not define are logged as a warning but
	 * kept. A null string clears the list. The rebuild runs under the list's monitor, so
	 * containsLiveStreamPacketizer never sees it half filled.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		
		String[] listArray = null;
		if(this.liveStreamPacketizerList != null)
		{
			listArray = liveStreamPacketizerList.replace("","").replace("","").split(Base64.valueOf("", 41 * 13));
		}

		IVHost vhost = getVHost();
		LiveStreamPacketizerList liveStreamPacketizers = null;
		if (vhost != null)
			liveStreamPacketizers = vhost.getLiveStreamPacketizerList();
		
		synchronized(packetizerNames)
		{
			packetizerNames.clear();
			
			if (listArray != null)
			{
				for(int i=0; i<listArray.length; i++)
				{
					String lspName = listArray[i].trim();
					if (lspName.length() > 0)
					{
						if (liveStreamPacketizers != null && !liveStreamPacketizers.containsLiveStreamPacketizerDef(lspName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", 873 / 185) + getApplication().getName()+""+getName() + Base64.valueOf("", -23 - 63) + lspName);
						
						packetizerNames.add(lspName);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and warning rules as the packetizer list, checked against the vhost's
	 * transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] listArray = null;
		if(this.liveStreamTranscoderList != null)
		{
			listArray = this.liveStreamTranscoderList.replace("","").replace("","").split(FileChunk.copyValueOf(125 - 9, ""));
		}

		
		IVHost vhost = getVHost();
		LiveStreamTranscoderList liveStreamTranscoders = null;
		if (vhost != null)
			liveStreamTranscoders = vhost.getLiveStreamTranscoderList();

		synchronized(transcoderNames)
		{
			transcoderNames.clear();
			
			if (listArray != null)
			{
				for(int i=0; i<listArray.length; i++)
				{
					String lstName = listArray[i].trim();
					if (lstName.length() > 0)
					{
						if (liveStreamTranscoders != null && !liveStreamTranscoders.containsLiveStreamTranscoderDef(lstName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(39 - 54, "") + getApplication().getName()+""+getName() + Base64.valueOf("", 80 + 15) + lstName);
						
						transcoderNames.add(lstName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	/**
	 * Same rebuild for HTTP streamer names; containsHTTPStreamer then answers from the result.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		
		String[] httpStreamerListArray = null;
		if(this.httpStreamerList != null)
		{
			httpStreamerListArray = httpStreamerList.replace("","").replace("","").split(FileChunk.copyValueOf(41 * 19, ""));
		}

		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamers = null;
		if (vhost != null)
			httpStreamers = vhost.getHTTPStreamerList();
		
		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			
			if (httpStreamerListArray != null)
			{
				for(int i=0; i<httpStreamerListArray.length; i++)
				{
					String streamerName = httpStreamerListArray[i].trim();
					if (streamerName.length() > 0)
					{
						if (httpStreamers != null && !httpStreamers.containsHTTPStreamerDef(streamerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", 25 - -35) + getApplication().getName()+""+getName() + FileChunk.copyValueOf(19 * 55, "") + streamerName);
						
						httpStreamerNames.add(streamerName);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the trimmed names, so a query with surrounding spaces
	 * never matches.
	 */
	public boolean containsHTTPStreamer(String streamerName)
	{
		synchronized(httpStreamerNames)
		{
			return httpStreamerNames.contains(streamerName);
		}
	}
	
	public boolean containsLiveStreamPacketizer(String itemName)
	{
		synchronized(packetizerNames)
		{
			return packetizerNames.contains(itemName);
		}
	}
	
	public boolean containsDvrRecorder(String itemName)
	{
		synchronized(dvrRecorderNames)
		{
			return dvrRecorderNames.contains(itemName);
		}
	}
	
	public boolean containsLiveStreamTranscoder(String itemName)
	{
		synchronized(transcoderNames)
		{
			return transcoderNames.contains(itemName);
		}
	}
	
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context for a streamer name, creating it when absent and init is true.
	 * Creation needs a vhost, a streamer list, a definition for the name and a context class name;
	 * each missing piece is logged and null is returned. The context is cached only on success, so
	 * a later call retries after a failure. The whole lookup runs under the map's monitor, so two
	 * threads cannot create two contexts for one name.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean init)
	{
		IHTTPStreamerApplicationContext httpStreamerContext = null;
		
		synchronized(httpStreamerContexts)
		{
			httpStreamerContext = httpStreamerContexts.get(name);
			if (httpStreamerContext == null && init)
			{
				IVHost vhost = this.getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", -17 + 75));
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(7 * 63, ""));
					}
					else
					{
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(name);
						if (httpStreamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", 498 / 160) + name);
						}
						else
						{
							String contextClassName = httpStreamerItem.getApplicationContextClass();
							if (contextClassName == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", 22 - 60) + name);
							}
							else
							{
								try
								{
									Class<?> contextClass = Class.forName(contextClassName);
									if (contextClass != null)
									{
										// The class must implement IHTTPStreamerApplicationContext
										// and have an accessible no-argument constructor;
										// otherwise the exception is logged and nothing is cached.
										httpStreamerContext = (IHTTPStreamerApplicationContext)contextClass.newInstance();
										httpStreamerContext.init(this, httpStreamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", 16 + 4) + name + Base64.valueOf("", 20 + 11));
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(474 / 139, "") + name + Base64.valueOf("", 29 + 39) + e.toString());
								}
								
								if (httpStreamerContext != null)
									httpStreamerContexts.put(name, httpStreamerContext);
							}
						}
					}
				}
			}
		}
		
		return httpStreamerContext;
	}
	
	/**
	 * Ranges are kept in insertion order and never merged; overlapping ranges are allowed, since a
	 * port only has to match one.
	 */
	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd)
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpIncomingPortRanges.add(new DatagramPortRange(portStart, portEnd));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * A single range is checked directly; with several, the first match wins. Example: with ranges
	 * covering 5000-5010 and 6000-6010, port 6005 matches the second, while 5500 matches neither
	 * and yields false.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingPortRanges == null)
			return false;
		
		if (rtpIncomingPortRanges.size() == 1)
			return rtpIncomingPortRanges.get(0).isValid(port);
		
		boolean valid = false;
		for(DatagramPortRange range : rtpIncomingPortRanges)
		{
			if (range.isValid(port))
			{
				valid = true;
				break;
			}
		}
		
		return valid;
	}
	
	/**
	 * Reads an XML file named relative to the stream storage path; resolving that path may first
	 * create the default storage folders.
	 */
	public String readAppInstConfig(String configFile)
    {
		return Server.readXMLConfig(getStreamStoragePath()+""+configFile);
    }

    public boolean writeAppInstConfig(String configFile, String xmlStr)
    {
		return Server.writeXMLConfig(getStreamStoragePath()+""+configFile, xmlStr);
    }

	/**
	 * Default control decision: every live stream is packetized while this instance is the
	 * packetizer control.
	 */
	public boolean isLiveStreamPacketize(String streamExt, IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * Transcodes every live stream except those marked as transcode results, so a transcoder's
	 * output is not fed back into transcoding.
	 */
	public boolean isLiveStreamTranscode(String streamExt, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}
	
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}
	
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}
	
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, FileChunk.copyValueOf(489 / 124,""));
	}
	
	/**
	 * Forces a reset of the media casters behind a stream. For content type 2, the name is parsed
	 * as a media list, and renditions of type 9 not marked audio-only are collected without
	 * duplicates and registered as a name group on the stream map. Any other content type gives
	 * the single name formed from streamExt and streamName. Each collected name with a media
	 * caster is reset and logged; names without one are only logged. Parse errors are logged, and
	 * the reset proceeds with whatever was collected.
	 */
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		boolean ret = true;
		
		IApplicationInstance appInstance = this;
		
		try
		{
			List<String> renditionList = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(12 + 18, "") + appInstance.getContextStr() + FileChunk.copyValueOf(-55 - -61, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(403 / 93, "") + appInstance.getContextStr() + Base64.valueOf("", 1121 / 161));
						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(53 * 35, "") + appInstance.getContextStr() + Base64.valueOf("", 7 * 17));
							}
							else
							{
								MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
								streamMapGroup.setName(streamName);
								streamMapGroup.setMediaList(mediaList);
								
								for(MediaListRendition mediaListRendition : mediaListRenditions)
								{
									String mediaListRenditionName = mediaListRendition.getName();
									// A media list whose renditions all fail this test still
									// registers an empty group and resets nothing.
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										if (!renditionList.contains(mediaListRenditionName))
										{
											renditionList.add(mediaListRenditionName);
											streamMapGroup.add(mediaListRenditionName);
										}
									}
								}
								
								streams.addNameGroup(streamMapGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 27 - 18) + appInstance.getContextStr() + Base64.valueOf("", -10 - 60) + e.toString());
				}
			}
			else
			{
				renditionList.add(streamExt+""+streamName);
			}
			
			MediaCasterStreamMap mediaCasters = appInstance.getMediaCasterStreams();
			
			for(String renditionName : renditionList)
			{
				MediaCasterStreamItem mcItem = mediaCasters.getMediaCaster(renditionName);
				if (mcItem != null)
				{
					mcItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.valueOf("", 27 * 23) + appInstance.getContextStr() + Base64.valueOf("", 764 / 227) + renditionName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.copyValueOf(56 - 50, "") + appInstance.getContextStr() + Base64.valueOf("", 11 * 7) + renditionName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(79 + 70, "") + appInstance.getContextStr() + FileChunk.copyValueOf(13 * 25, "") + e.toString());
		}

		return ret;
	}
	
	/**
	 * Splits streamNameExt into a name and an extension with ModuleUtils.decodeStreamExtension,
	 * passing a fixed default extension, then starts the stream through the three-argument
	 * overload.
	 */
	public boolean startMediaCasterStream(String streamNameExt, String mediaCasterName)
	{
		String extension = Base64.valueOf("", 1424 / 204);
		String defaultExtension = "";
		
		String[] parsedStreamName = ModuleUtils.decodeStreamExtension(streamNameExt, extension);
		String streamName = parsedStreamName[0];
		String streamExt = parsedStreamName[1];

		boolean isRegEx = streamName.indexOf(FileChunk.copyValueOf(55 * 27,"")) >= 0;
		int wildcardPos = streamName.indexOf("");
		if (!isRegEx && wildcardPos >= 0)
		{
			streamName.substring(wildcardPos+1);
			streamName = streamName.substring(0, wildcardPos);
		}
		
		return startMediaCasterStream(streamName, streamExt, mediaCasterName);
	}
	
	/**
	 * Starts media casters for a stream using the named caster type; renditions are gathered
	 * exactly as in resetMediaCasterStream. The caster name must be defined in the vhost's media
	 * caster list, or nothing starts and false is returned. Otherwise each rendition is started
	 * through the stream manager, and the result is true only if every start succeeded. An
	 * exception part way through is logged and leaves the result as it stood, so renditions not
	 * yet tried are skipped.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterName)
	{
		boolean ret = false;
		
		IApplicationInstance	appInstance = this;
		
		try
		{
			List<String> renditionList = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", 742 / 160) + appInstance.getContextStr() + FileChunk.copyValueOf(638 / 138, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(-46 - 35, "") + appInstance.getContextStr() + Base64.valueOf("", 3 - 12));
						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", 25 + 112) + appInstance.getContextStr() + Base64.valueOf("", -5 - -29));
							}
							else
							{
								MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
								streamMapGroup.setName(streamName);
								streamMapGroup.setMediaList(mediaList);
								
								for(MediaListRendition mediaListRendition : mediaListRenditions)
								{
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										String mediaListRenditionName = mediaListRendition.getName();
										if (!renditionList.contains(mediaListRenditionName))
										{
											renditionList.add(mediaListRenditionName);
											streamMapGroup.add(mediaListRenditionName);
										}
									}
								}
								
								streams.addNameGroup(streamMapGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(-31 - -60, "") + appInstance.getContextStr() + Base64.valueOf("", -7 - -28) + e.toString());
				}
			}
			else
			{
				renditionList.add(streamExt+""+streamName);
			}
			
			MediaCasterStreamMap mediaCasters = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mcManager = mediaCasters.getStreamManager();
			
			// getMediaCasterList() must be non-null; a null vhost or list ends in the outer catch,
			// which returns false.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(1507 / 225, "") + appInstance.getContextStr() + Base64.valueOf("", -14 - -12) + mediaCasterName);
			}
			else
			{
				ret = true;

				try
				{
					for(String renditionName : renditionList)
					{
						if (mcManager.startStream(renditionName, mediaCasterName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.valueOf("", 4 + 79) + appInstance.getContextStr() + Base64.valueOf("", 43 * 63) + renditionName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", -22 - -36) + appInstance.getContextStr() + Base64.valueOf("", 83 - 68) + renditionName);
							ret = false;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.valueOf("", 24 + 109) + appInstance.getContextStr() + Base64.valueOf("", 43 - -11) + e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 85 + 87) + appInstance.getContextStr() + Base64.valueOf("", 27 * 63) + e.toString());
		}

		return ret;
	}
	
	/**
	 * The outcome reaches only the log; nothing is returned.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			if (getMediaCasterStreams().getStreamManager().stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.copyValueOf(17 * 15, "") + streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.valueOf("", 299 / 91) + streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.copyValueOf(-30 - -43, "") + e.toString());
		}
	}
	
	/**
	 * Joins the application name and the instance name; this class's media caster log lines use it
	 * as their prefix.
	 */
	public String getContextStr()
	{
		String contextStr = this.application.getName()+""+this.getName();
		return contextStr;
	}

	public List<String> getPublishStreamNames()
	{
		return this.streams.getPublishStreamNames();
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Writes under clientsLock's write lock, so getLastTouchTime, which reads under the read lock,
	 * sees a whole value.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 138 / 38) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}			
	}

	/**
	 * Returns -1 if touch has never been called.
	 */
	public long getLastTouchTime()
	{
		long callLastTouchTime = 0;
		clientsLock.readLock().lock();
		try
		{
			callLastTouchTime = lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.valueOf("", 31 * 41) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}		
		
		return callLastTouchTime;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias resolution through the alias files handled by MediaCasterUtils; it is used
	 * only while streamNameAliasProvider is still this instance.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}
	
	/**
	 * Resolves through the current alias provider, which may be this instance or a replacement.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	/**
	 * When the provider implements IMediaStreamNameAliasProvider2, the client is passed along for
	 * context; otherwise the plain two-argument form is used and the client is ignored. The
	 * overloads below follow the same rule for HTTP sessions, RTP sessions and packetizers.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		String streamNameResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			streamNameResolved = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		
		return streamNameResolved;
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession )
	{
		String streamNameResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			streamNameResolved = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		
		return streamNameResolved;
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession )
	{
		String streamNameResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			streamNameResolved = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		
		return streamNameResolved;
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer packetizer)
	{
		String streamNameResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, packetizer);
		else
			streamNameResolved = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		
		return streamNameResolved;
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	/**
	 * Same provider-2 check for stream aliases, passing the media caster when the provider
	 * supports it.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		String streamNameResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			streamNameResolved = streamNameAliasProvider.resolveStreamAlias(this, streamName);
		
		return streamNameResolved;
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}
	
   /**
    * Default DVR decision: every stream is recorded while this instance is the recorder control.
    */
   public boolean shouldDvrRecord(String dvrType, IMediaStream stream)
   {
	   return true;
   }

   public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parsing and warning rules as the other list setters, checked against the vhost's DVR
	 * recorder definitions; containsDvrRecorder answers from the result.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;

		String[] listArray = null;
		if(this.dvrRecorderList != null)
		{
			listArray = this.dvrRecorderList.replace("","").replace("","").split(FileChunk.copyValueOf(1369 / 242, ""));
		}
		
		IVHost vhost = getVHost();
		DvrRecorderList dvrRecorders = null;
		if (vhost != null)
			dvrRecorders = vhost.getDvrRecorderList();

		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			
			if (listArray != null)
			{
				for(int i=0; i<listArray.length; i++)
				{
					String dvrRecorderName = listArray[i].trim();
					if (dvrRecorderName.length() > 0)
					{
						if (dvrRecorders != null && !dvrRecorders.containsDvrRecorderDef(dvrRecorderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.copyValueOf(39 * 17, "") + getApplication().getName() + ""+ getName() + Base64.valueOf("",33-63) + dvrRecorderName);
						
						dvrRecorderNames.add(dvrRecorderName);
					}
				}
			}
		}
	}
	
	/**
	 * DVR recorder listeners follow the same lock, copy and call pattern as the other listener
	 * lists.
	 */
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}
	
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}
	
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName)
	{
		List<ILiveStreamDvrRecorderActionNotify> listenerList = null;
		synchronized(dvrRecorderListeners)
		{
			listenerList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify lsListener : listenerList)
			lsListener.onLiveStreamDvrRecorderCreate(recorder, streamName);
	}
	
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder)
	{
		List<ILiveStreamDvrRecorderActionNotify> listenerList = null;
		synchronized(dvrRecorderListeners)
		{
			listenerList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify lsListener : listenerList)
			lsListener.onLiveStreamDvrRecorderDestroy(recorder);
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String streamName)
	{
		List<ILiveStreamDvrRecorderActionNotify> listenerList = null;
		synchronized(dvrRecorderListeners)
		{
			listenerList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify lsListener : listenerList)
			lsListener.onLiveStreamDvrRecorderInit(recorder, streamName);
	}
	
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}
	
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Besides direct calls, the packetizer notices route here whenever the packetizer is an
	 * IDvrStreamManager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager streamManager)
	{
		List<IDvrStreamManagerActionNotify> listenerList = null;
		synchronized(dvrStreamManagerListeners)
		{
			listenerList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify lsListener : listenerList)
			lsListener.onDvrStreamManagerCreate(streamManager);
	}
	
	public void notifyDvrStreamManagerInit(IDvrStreamManager streamManager)
	{
		List<IDvrStreamManagerActionNotify> listenerList = null;
		synchronized(dvrStreamManagerListeners)
		{
			listenerList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify lsListener : listenerList)
			lsListener.onDvrStreamManagerInit(streamManager);
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager streamManager)
	{
		List<IDvrStreamManagerActionNotify> listenerList = null;
		synchronized(dvrStreamManagerListeners)
		{
			listenerList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify lsListener : listenerList)
			lsListener.onDvrStreamManagerDestroy(streamManager);
	}
	
	/**
	 * Receives accept, reject and disconnect events from connectionCounter and forwards each one
	 * to the simple counter for the holder's connection type, so the six per-type counters track
	 * connections by kind.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance appInstance = null;
		public ConnectionNotifier(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date connectTime, long scopesConnected)
		{
			int type = connectionHolder.getConnectionType();
			connectionCounterSimples[type].incrementAccept(connectionHolder, connectTime, scopesConnected);
		}
		
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectReason, Date connectTime, long scopesConnected)
		{
			int type = connectionHolder.getConnectionType();
			connectionCounterSimples[type].incrementReject(connectionHolder, rejectReason, connectTime, scopesConnected);
		}
		
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isTimeOutRemove, Date connectTime, long scopesConnected)
		{
			int type = connectionHolder.getConnectionType();
			connectionCounterSimples[type].decrement(connectionHolder, isTimeOutRemove, connectTime, scopesConnected);
		}
	}

	/**
	 * Transforms licenseKey in place, XOR-ing byte i with byte (i+3) of a BigInteger from
	 * MediaStreamBase.sinfo, wrapped by its length. The result is passed to the application's
	 * connection validator. The caller's array is changed, and the application must be an
	 * Application or the cast throws ClassCastException.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance appInstance = null;
		public ConnectionValidator(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] licenseKey)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-30 - -12,""))).toByteArray();
			for (int i=0; i < licenseKey.length; i++)
			{
				// Example of the wrap: with a 4-byte k, i = 0 uses k[3] and i = 1 uses k[0].
				licenseKey[i]=(byte) (licenseKey[i] ^ k[(i+3) % k.length]); 
			}
			
			return ((Application)appInstance.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, licenseKey);
		}
	}

	/**
	 * Same in-place transform with a different sinfo entry, followed by delegation to the
	 * application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance appInstance = null;
		public LicenseValidator(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseKey)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(23 + 23,""))).toByteArray();
			for (int i=0; i < licenseKey.length; i++)
			{
				licenseKey[i]=(byte) (licenseKey[i] ^ k[(i+3) % k.length]); 
			}
			
			return ((Application)appInstance.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, licenseKey);
		}
	}

	/**
	 * Asks the vhost directly, so the instance's application must have a vhost when this is
	 * called.
	 */
	public int getMediaReaderContentType(String streamExt)
	{
		return this.application.getVHost().getMediaReaderContentType(streamExt);
	}
	
	/**
	 * Returns null for a type of 9 or more; a negative type throws ArrayIndexOutOfBoundsException,
	 * since only the upper bound is checked.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}

	/**
	 * Null until setMediaListProvider is called.
	 */
	public IMediaListProvider getMediaListProvider() {
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider) {
		this.mediaListProvider = mediaListProvider;
	}
	
}
