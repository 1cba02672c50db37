/*
 * Hands out HLS ("Cupertino") encryption keys for live and VOD streams by resolving each stream to
 * a key-server resource and fetching keys through a pre-fetch cache. onAppStart loads the
 * settings, builds the stream-to-resource mapper and pre-fetch cache, then starts a pinger thread;
 * onAppStop shuts down the cache and the pinger. The two chunk handlers keep a per-index or
 * per-packetizer VerimatrixSession in that object's properties and branch on keyType.
 * fillInResource turns a resource's rotation interval into chunk counts that decide when a key
 * changes. The shared lock guards server state and the per-key applied flag.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The constructor checks licensing before any callbacks, so a failed check stops the module from
 * being created at all.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	
	static final public String VTYPE_LIVE = "";
	static final public String VTYPE_VOD = "";

	/**
	 * Size in bytes of every key buffer passed to CupertinoEncInfo, whether it is a placeholder, a
	 * random key or a buffer filled later.
	 */
	static final public int CUPERTINO_KEYLENGTH=16;
	
	protected boolean debugLog = false;

	protected boolean useBackdoorURL = false;

	// Stream Configuration
	protected String serverIpAddress = null;
	/**
	 * Defaults for the key server and its timeouts; initFromProperties overwrites each one only
	 * when the matching application property is present.
	 */
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	/**
	 * When true, a chunk that cannot get a real key is given 16 random bytes and failLicenseURL
	 * instead of being left without a key.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.copyValueOf(67+40, "");
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Default rotation interval for resources that report a negative index; 0 means keys never
	 * rotate. fillInResource divides it by the chunk duration targets.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Default number of key positions for resources that report a negative positionCount;
	 * positions are taken modulo this count.
	 */
	protected int defaultPositionCount = 1;
	protected boolean vodPerSessionKeys = false;
	protected boolean callCreate = false;
	protected String streamToResourceMapperPath = 
			new String(Base64.valueOf("",
								63*59)
			);
	protected String cupertinoLiveStreamPacketizer = 
			new String(Base64.valueOf("",
								808/194)
			);

	// Objects
	protected IApplicationInstance appInstance = null;
	/**
	 * Background thread that calls ping() every pingInterval; it is null when pinging is off or
	 * stopped.
	 */
	protected VerimatrixPinger pinger = null;
	/**
	 * Key lookups and pre-fetches go through this cache, which is also trimmed on each ping.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	/**
	 * Reset on each ping from the server's reply code; it starts true so the server counts as
	 * available before the first ping.
	 */
	protected boolean serverAvailable = true;
	protected Object lock = new Object();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

	// Configuration
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;

	// Misc Variables
	protected Random rnd = null;

	///////////////////////////////////////////////////////////////////////////
	// License Validation
	///////////////////////////////////////////////////////////////////////////

	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			// Decodes licence data held in MediaStreamBase.sinfo into a string, then requires two
			// marker strings to be present; a missing marker or any exception while reading
			// becomes a LicensingException.
			String eKey = (String)MediaStreamBase.sinfo.get("");
			String keyString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), eKey);
			if(keyString.indexOf(""+(String)MediaStreamBase.sinfo.get(new String(Base64.valueOf("",114-59)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
			if(keyString.indexOf(""+(String)MediaStreamBase.sinfo.get(new String(Base64.valueOf("",1112/219)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
		catch(Exception e)
		{
			throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// App Start/Stop
	///////////////////////////////////////////////////////////////////////////

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info( Base64.valueOf("",-55-53)+appInstance.getContextStr()+"" );
		// appInstance must be set before initFromProperties, which reads the properties and the
		// vhost from it. startPinger comes last because it depends on the pingInterval that was
		// just loaded.
		this.appInstance = appInstance;
		initFromProperties();
		startPinger();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info( FileChunk.copyValueOf(15*39,"")+appInstance.getContextStr()+"" );		
		// Deactivates the cache before stopping the pinger. A ping that is already running may
		// still call trim on the deactivated cache, and ping catches any exception it throws.
		preFetchCache.deactivate();
		stopPinger();
	}

	///////////////////////////////////////////////////////////////////////////
	// Cupertino Event Handlers
	///////////////////////////////////////////////////////////////////////////

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSessionCupertino, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkNumber, int keyType)
	{
		// See if the verimatrix session is there
		VerimatrixSession verimatrixSession = (VerimatrixSession)cupertinoIndex.getProperties().get(Base64.valueOf("",63*23));
		// The first key callback for a VOD index creates its session, stores it on the index and
		// registers one licence use for the stream. Later chunks of the same index reuse the
		// session, and with it keyId and needsKey.
		if (verimatrixSession == null)
		{
			// Create the session and register the DRM license use
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = new String(FileChunk.copyValueOf(1139/227,""));
			cupertinoIndex.getProperties().put(Base64.valueOf("",-50-(-8)), verimatrixSession);	
			IMediaStream stream = httpStreamerSessionCupertino.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 7);
			}
		}

		// resolve stream to resourceId
		VerimatrixResourceToStream res = streamToResource(cupertinoIndex.getStreamName(), httpStreamerSessionCupertino);
		String streamName = httpStreamerSessionCupertino.getStreamName();
		VerimatrixKey verimatrixKey = null;
		switch(keyType)
		{
			// keyType 1 optionally asks the server to create the key file, then looks up the
			// resource to get its locationBase. That value becomes the session's keyId, which
			// keyType 2 requires before it will build any key URL.
			case 1:
				if (res != null)
				{
				    if (callCreate)
				    {
						if (debugLog)
							getLogger().info( Base64.valueOf("",5+85)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.valueOf("",113+80)+((VerimatrixResource)res).resourceId+Base64.valueOf("",40-(-10))+res.positionCount+FileChunk.copyValueOf(28-41,"")+verimatrixSession.sessionId);							
						createKey(((VerimatrixResource)res).resourceId, res.positionCount, verimatrixSession.sessionId);
				    }
				    int rc = 0;
					// rc is 0 here, so this call asks for the resource at position 0.
					VerimatrixResource verimatrixResource = getKey(((VerimatrixResource)res).resourceId, rc, verimatrixSession.sessionId);
					if (verimatrixResource != null)
					{
						verimatrixSession.keyId = verimatrixResource.locationBase;
						getLogger().info( Base64.valueOf("",19*59)+appInstance.getContextStr()+""+streamName+""+Base64.valueOf("",20+99)+verimatrixResource.locationBase);
					}
					else
					{
						getLogger().warn( Base64.valueOf("",56+126)+appInstance.getContextStr()+""+streamName+""+Base64.valueOf("",699/109)+rc+Base64.valueOf("",-55-(-52)));					
					}
				}
				else
				{
					getLogger().warn( FileChunk.copyValueOf(2-11,"")+appInstance.getContextStr()+""+streamName+Base64.valueOf("",7-47));					
				}
				break;
			// keyType 2 only builds the key URL and attaches a 16-byte zero placeholder plus a
			// VerimatrixKey record; keyType 3 later looks up the real key bytes using that record.
			case 2:
				if (res != null && verimatrixSession.keyId != null)
				{
					boolean needsKey = false;
					int rc = 0;
					// With rotation on (index > 0), a new key starts every res.length chunks. For
					// example, with length 3, chunks 1, 4 and 7 need a key because (chunkNumber-1)
					// % 3 == 0. needsKey also forces a key on the first chunk.
					if (vodPerSessionKeys)
						needsKey = verimatrixSession.needsKey;
					else if (res.index > 0)
						needsKey = ((((chunkNumber-1) % res.length) == 0) || verimatrixSession.needsKey);
					else
						needsKey = verimatrixSession.needsKey;
					
					if (needsKey)
					{
						long resourcePosition = 0;
						if (vodPerSessionKeys)
						{
							// Per-session mode picks the position from the numeric HTTP session
							// id. For example, id 7 with positionCount 3 gives position 1. A
							// non-numeric id falls back to position 0. positionCount must be
							// non-zero for the modulo.
							int sessionNum = 0;
							try
							{
								sessionNum = Integer.parseInt(httpStreamerSessionCupertino.getSessionId());	
							}
							catch(Exception e)
							{}
							resourcePosition = sessionNum % res.positionCount;
						}
						else if (res.index > 0)
							resourcePosition = ((chunkNumber-1) / res.length)  % res.positionCount;
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];	
						String url = verimatrixSession.keyId+Base64.valueOf("",463/145)+((VerimatrixResource)res).resourceId+Base64.valueOf("",983/235)+verimatrixSession.sessionId+Base64.valueOf("",17*55)+resourcePosition;;
						verimatrixKey = new VerimatrixKey();
						verimatrixKey.applied = false;
						verimatrixKey.resourceId = ((VerimatrixResource)res).resourceId;
						verimatrixKey.sessionId = verimatrixSession.sessionId;
						verimatrixKey.position = resourcePosition;
						encInfo.setEncUrl(url);													
						encInfo.setEncKeyBytes(keyBytes);
						// The VerimatrixKey stored on encInfo is how keyType 3 later finds the
						// resource, position and session for this chunk.
						encInfo.getProperties().setProperty(Base64.valueOf("",82+122), verimatrixKey);
						// Cleared after issuing, so later chunks get a new key only at a rotation
						// boundary or, in per-session mode, never again.
						verimatrixSession.needsKey = false;
						verimatrixSession.keyIssued = true;
						if (debugLog)
							getLogger().info( FileChunk.copyValueOf(61*47,"")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.valueOf("",256/45)+((VerimatrixResource)res).resourceId+Base64.valueOf("",5*43)+resourcePosition+Base64.valueOf("",35*37)+url);
					}
				} else {
					getLogger().warn( Base64.valueOf("",41*27)+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(51+16,""));					
					// Reached when the stream is unmapped or keyType 1 never set keyId. A random
					// key makes the chunk unplayable without the real key, while the playlist
					// still gets a URL.
					if(ifFailFakeKey)
					{
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];	
						synchronized(rnd)
						{
							rnd.nextBytes(keyBytes);							
						}
						encInfo.setEncUrl(failLicenseURL);													
						encInfo.setEncKeyBytes(keyBytes);
						getLogger().warn( Base64.valueOf("",19+1)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(3*47,"")+failLicenseURL);
					}
				}
				break;
			// keyType 3 replaces the placeholder bytes with the real key, once per VerimatrixKey;
			// chunks that carry no VerimatrixKey are left alone.
			case 3:
				if (res != null)
				{
					verimatrixKey = (VerimatrixKey)encInfo.getProperties().getProperty(Base64.valueOf("",912/229));
					if (verimatrixKey != null)
					{
						boolean keyFound = false;
						boolean keyIssued = false;
						// applied is read and written under lock, so once a key has been applied
						// or faked, later keyType 3 calls for the same encInfo skip the lookup.
						synchronized(lock)
						{
							keyIssued = verimatrixKey.applied;
						}

						if (!keyIssued)
						{
							byte[] keyBytes = null;
							VerimatrixResource verimatrixResource = getKey(verimatrixKey.resourceId, verimatrixKey.position, verimatrixKey.sessionId);
							if (verimatrixResource == null)
								getLogger().warn(FileChunk.copyValueOf(403/74,"")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(49-35,"")+verimatrixKey.position+FileChunk.copyValueOf(69+2,""));
							else if (verimatrixResource.key == null)
								getLogger().warn( Base64.valueOf("",60-48)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(3*33,"")+verimatrixKey.position+Base64.valueOf("",45+56));
							else 
							{
								synchronized(lock)
								{
									encInfo.setEncKeyBytes(verimatrixResource.key);
									verimatrixKey.applied = true;
								}
								keyFound = true;
								if (debugLog)
									getLogger().info( FileChunk.copyValueOf(-19-56,"")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.valueOf("",21*13)+verimatrixKey.resourceId+FileChunk.copyValueOf(72+16,"")+verimatrixKey.position+Base64.valueOf("",28-(-64))+BufferUtils.encodeHexString(verimatrixResource.key));							

								// When keys rotate, the next position, wrapping at positionCount,
								// is requested ahead of time so the next boundary finds it in the
								// cache.
								if (res.index > 0)
									preFetchKey(((VerimatrixResource)res).resourceId, (verimatrixKey.position+1)%res.positionCount, verimatrixSession.sessionId);							
							}
							
							// Marking applied after a fake key stops later calls from retrying the
							// lookup for this encInfo.
							if(!keyFound && ifFailFakeKey)
							{
								keyBytes = new byte[CUPERTINO_KEYLENGTH];	
								synchronized(rnd)
								{
									rnd.nextBytes(keyBytes);							
								}
								synchronized(lock)
								{
									encInfo.setEncUrl(failLicenseURL);													
									encInfo.setEncKeyBytes(keyBytes);
									verimatrixKey.applied = true;
								}								getLogger().warn(FileChunk.copyValueOf(417/91,"")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(-58-(-16),"")+failLicenseURL);
							}
						}
					}
				} 
				break;
		}
	}

	/**
	 * Live keys are tied to the packetizer, so every viewer of one live stream shares a single
	 * session and key sequence.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int keyType)
	{	
		// See if the verimatrix session is there, create one if not
		VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.valueOf("",31*35));
		if (verimatrixSession == null)
		{
			// Create the session and register the DRM license use
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = new String(FileChunk.copyValueOf(63-(-7),""));
			liveStreamPacketizer.getProperties().put(FileChunk.copyValueOf(948/238, ""), verimatrixSession);
			// Registers one licence use per packetizer, the first time a key is needed for it.
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		// resolve stream to resourceId
		VerimatrixResourceToStream res = streamToResource(streamName, liveStreamPacketizer);

		switch(keyType)
		{
			case 1:
				if (res != null)
				{
				    if (callCreate)
				    {
						// ask the server to create the key
						if (debugLog)
							getLogger().info(Base64.valueOf("",5-4)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(53*63,"")+((VerimatrixResource)res).resourceId+Base64.valueOf("",-45-(-10))+res.positionCount+FileChunk.copyValueOf(9*53,"")+verimatrixSession.sessionId);
						createKey(((VerimatrixResource)res).resourceId, res.positionCount, verimatrixSession.sessionId);
				    }
				}
				else
				{
					getLogger().warn(FileChunk.copyValueOf(922/192,"")+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(60-(-19),""));					
				}
				break;
			// Live streams set the key URL and the key bytes in a single step. There is no
			// placeholder step as in VOD keyType 2.
			case 3:
				byte[] keyBytes = null;
				int rc = 0;
				boolean keyFound = false;
				if (res != null)
				{
					boolean needsKey = false;
					// Live rotation uses res.offset, the number of chunks in one live rotation.
					// For example, with offset 3, chunks 1, 4 and 7 start new keys. needsKey
					// forces a key after a failed lookup even between boundaries.
					if (res.index > 0)
						needsKey = ((((chunkNumber-1) % res.offset) == 0) || verimatrixSession.needsKey);
					else
						needsKey = verimatrixSession.needsKey;
					if (needsKey)
					{
						long resourcePosition = 0;
						if (res.index > 0)
							resourcePosition = ((chunkNumber-1) / res.offset)  % res.positionCount;
						VerimatrixResource verimatrixResource = getKey(((VerimatrixResource)res).resourceId, resourcePosition, verimatrixSession.sessionId);
						if (verimatrixResource == null)
						{
							getLogger().warn(FileChunk.copyValueOf(167/43,"")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(-48-(-15),"")+resourcePosition+FileChunk.copyValueOf(41*5,""));
							// Leaving needsKey true makes the next chunk retry, even if it is not
							// on a rotation boundary.
							verimatrixSession.needsKey = true;
						}
						else if (verimatrixResource.location == null || verimatrixResource.key == null)
						{
							getLogger().warn(FileChunk.copyValueOf(51*59,"")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.valueOf("",37*47)+resourcePosition+FileChunk.copyValueOf(33-(-25),"")+verimatrixResource.location+""+verimatrixResource.key);
							verimatrixSession.needsKey = true;
						}
						else 
						{
							encInfo.setEncUrl(verimatrixResource.location);
							encInfo.setEncKeyBytes(verimatrixResource.key);
							// at this point finally set the key
							verimatrixSession.needsKey = false;
							verimatrixSession.keyIssued = true;
							keyFound = true;
							if (res.index > 0)
								preFetchKey(((VerimatrixResource)res).resourceId, (resourcePosition+1)%res.positionCount, verimatrixSession.sessionId);							
							
							if (debugLog)
								getLogger().info( Base64.valueOf("",115/33)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.copyValueOf(-10-(-48),"")+((VerimatrixResource)res).resourceId+FileChunk.copyValueOf(13+44,"")+resourcePosition+FileChunk.copyValueOf(51*13,"")+verimatrixResource.location+FileChunk.copyValueOf(-56-(-51),"")+BufferUtils.encodeHexString(verimatrixResource.key));							
						}
					}
				}
				// A fake key is used only if this session has never been issued a real key. After
				// one success, a failed rotation leaves encInfo unset for that chunk and the
				// fake-key path is skipped.
				if(!keyFound && !verimatrixSession.keyIssued && ifFailFakeKey)
				{
					keyBytes = new byte[CUPERTINO_KEYLENGTH];	
					synchronized(rnd)
					{
						rnd.nextBytes(keyBytes);							
					}
					encInfo.setEncUrl(failLicenseURL);													
					encInfo.setEncKeyBytes(keyBytes);
					getLogger().warn(FileChunk.copyValueOf(-29-62,"")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.valueOf("",844/182)+failLicenseURL);
				}
				break;
		}
	}

	///////////////////////////////////////////
	// Server State
	///////////////////////////////////////////

	private final boolean hasServerIpAddress()
	{
		synchronized(lock)
		{
			return (serverIpAddress != null);
		}
	}

	/**
	 * Both conditions must hold: a server address is configured, and the last successful ping
	 * returned a 2xx code.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			return (serverIpAddress != null && serverAvailable);
		}
	}


	///////////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Initialize Module from Properties
	 */
	private final void initFromProperties()
	{
		// The SecureRandom is created here, so rnd is null until the application starts; fake keys
		// come from it.
		rnd = new SecureRandom();

		WMSProperties properties = appInstance.getProperties();

		// let property override current value else use current value
		serverIpAddress = properties.getPropertyStr(Base64.valueOf("",-11-(-50)), serverIpAddress);
		// let property override current value else use current value	
		serverPort = properties.getPropertyInt(FileChunk.copyValueOf(67-4,""), serverPort);
		// let property override current value else use current value	
		serverSecure = properties.getPropertyBoolean(Base64.valueOf("",54+10), serverSecure);
		// A missing address is only logged. ping skips the server call, but the key requests still
		// receive the null address.
		if (serverIpAddress == null) 
			getLogger().warn( FileChunk.copyValueOf(106+83,"")+appInstance.getContextStr()+FileChunk.copyValueOf(12-5,"")); 
		requestTimeout = properties.getPropertyInt(FileChunk.copyValueOf(116-10,""), requestTimeout);
		pingTimeout = properties.getPropertyInt(Base64.valueOf("",-4-46), pingTimeout);
		pingInterval = properties.getPropertyInt(Base64.valueOf("",37*55), pingInterval);	
		ifFailFakeKey = properties.getPropertyBoolean(FileChunk.copyValueOf(-26-(-41),""), ifFailFakeKey);	
		failLicenseURL = properties.getPropertyStr(FileChunk.copyValueOf(28-5,""), failLicenseURL);	
		callCreate = properties.getPropertyBoolean(Base64.valueOf("",171/35), callCreate);
		keyRotateInterval = properties.getPropertyInt(FileChunk.copyValueOf(981/184,""), keyRotateInterval);
		defaultPositionCount = properties.getPropertyInt(Base64.valueOf("",58+57), defaultPositionCount);
		vodPerSessionKeys = properties.getPropertyBoolean(Base64.valueOf("",599/92), vodPerSessionKeys);	
		cupertinoLiveStreamPacketizer = properties.getPropertyStr(Base64.valueOf("",17*3), cupertinoLiveStreamPacketizer);
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		debugLog = properties.getPropertyBoolean(Base64.valueOf("",63-(-23)), debugLog);
		useBackdoorURL = properties.getPropertyBoolean(FileChunk.copyValueOf(57*57,""), useBackdoorURL);

		// These flags are copied only when true, so one application's false setting never clears a
		// true value that another application set.
		if (debugLog)
			VerimatrixUtils.debugLog = debugLog;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = useBackdoorURL;

		// load custom stream->resource mapper
		String streamToResourceMapperClassName = properties.getPropertyStr(Base64.valueOf("",78-14), null);
		if (streamToResourceMapperClassName != null)
		{
			try
			{
				// The custom mapper is created with its no-argument constructor. If loading fails,
				// the error is logged and streamToResourceMapper stays null, so the default mapper
				// below takes over.
				Class mapperClass = Class.forName(streamToResourceMapperClassName);
				if (mapperClass != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)mapperClass.newInstance();
				else
					getLogger().warn(Base64.valueOf("",-4-45)+appInstance.getContextStr()+FileChunk.copyValueOf(-24-(-6),"")+streamToResourceMapperClassName);
			}
			catch (Exception e)
			{
				getLogger().error( FileChunk.copyValueOf(33*39,"")+appInstance.getContextStr()+Base64.valueOf("",27*13)+e.toString() );				
			}
		}
		 
		// setup default mapper 
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper verimatrixStreamToResourceMapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = properties.getPropertyStr(Base64.valueOf("",-4-(-52)), streamToResourceMapperPath);
			// These values fill in the variables in the mapper's map-file path before it is handed
			// to the default mapper.
			Map<String, String> map = new HashMap<String, String> ();
			map.put(FileChunk.copyValueOf(125+99,""), appInstance.getVHost().getName());
			map.put(Base64.valueOf("",49*33), appInstance.getVHost().getHomePath());
			map.put(Base64.valueOf("",44-38), appInstance.getApplication().getName());
			map.put(FileChunk.copyValueOf(525/98,""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, map);
			verimatrixStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = verimatrixStreamToResourceMapper;
		}
		
		// setup pre-fetch cache
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// Sets the trim timeout to 1.5 times the rotation interval. For example, a 30000 interval
		// gives 45000; with no rotation the timeout is 0.
		preFetchCache.setTrimTimeout(keyRotateInterval*3/2);
		
		// init stream to resource mapper
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}

	/**
	 * Does nothing when pingInterval is 0 or negative. The thread is a daemon, so it never keeps
	 * the JVM alive on its own.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.valueOf("",76-38)); 
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}

	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		// The field is cleared even when there was no pinger, so startPinger can run again later.
		pinger = null;	
	}

	/**
	 * Called by the pinger on each tick. It updates serverAvailable and then trims the pre-fetch
	 * cache. Any exception leaves serverAvailable unchanged and does not stop the trim.
	 */
	public void ping()
	{
		if (hasServerIpAddress())
		{
			try {
				VerimatrixKeyResponse verimatrixKeyResponse =
						VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);

				synchronized(lock)
				{
					serverAvailable = (verimatrixKeyResponse.code >= 200 && verimatrixKeyResponse.code < 300); // code 2xx is available
				}
			} 
			catch (Exception e) 
			{}

		}
		try 
		{
			preFetchCache.trim();
		} 
		catch (Exception e) 
		{}
	}

	/**
	 * Returns null when the request throws, and both chunk handlers ignore the result. Note that
	 * the request uses pingTimeout, not requestTimeout.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
	{
		VerimatrixKeyResponse verimatrixKeyResponse = null;
		try 
		{
			verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, positionCount);	
		}
		catch (Exception e)
		{
		}
		
		return verimatrixKeyResponse;
	}
	
	/**
	 * Hands the request to the cache, which fetches in the background on the vhost thread pool
	 * given in init.
	 */
	public void preFetchKey(long resourceId, long resourcePosition, String sessionId)
	{
		preFetchCache.preFetchKey(resourceId, resourcePosition, sessionId);
	}

	/**
	 * The chunk handlers get every key through here. A null result means the cache could not
	 * produce the resource.
	 */
	public VerimatrixResource getKey(long resourceId, long resourcePosition, String sessionId)
	{
		return preFetchCache.getKey(resourceId, resourcePosition, sessionId);
	}

	/**
	 * The VOD and live overloads differ only in the context passed to the mapper. Both fill in
	 * defaults and derived counts on the returned object in place.
	 */
	public VerimatrixResourceToStream streamToResource( String streamName, HTTPStreamerSessionCupertino httpStreamerSessionCupertino)
	{
		VerimatrixResourceToStream res = null;
		res = streamToResourceMapper.streamToResource(streamName, httpStreamerSessionCupertino);
		if (res != null)
			fillInResource(res);
		return res;
	}
	
	public VerimatrixResourceToStream streamToResource( String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream res = null;
		res = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		if (res != null)
			fillInResource(res);
		return res;
	}

	/**
	 * Negative positionCount and index mean "use the module default". A positionCount of 0 is kept
	 * as is, and the handlers then divide by it.
	 */
	public void fillInResource(VerimatrixResourceToStream res)
	{
		// fill in defaults
		if (res.positionCount < 0)
			res.positionCount = defaultPositionCount;
		if (res.index < 0)
			res.index = keyRotateInterval;

		// fill derived values
		res.offset = 0;
		res.length = 0;
		// offset and length are the chunks per rotation for live and VOD. For example, index 30000
		// with 10000-unit chunk targets gives 3. An index of 5000 gives 0, which is raised to 1,
		// so every chunk rotates.
		if (res.index > 0)
		{
			res.offset = res.index/liveChunkDurationTarget;
			if (res.offset <= 0)
				res.offset = 1;
			res.length = res.index/vodChunkDurationTarget;
			if (res.length <= 0)
				res.length = 1;
		}
	}

	/**
	 * Per-stream state: keyId is the locationBase used as the VOD key-URL prefix. needsKey starts
	 * true so the first chunk gets a key, and keyIssued records whether a real key was ever
	 * issued.
	 */
	class VerimatrixSession
	{
		String keyId = null;
		String  sessionId = null;
		boolean needsKey = true;
		boolean keyIssued = false;
		VerimatrixSession()
		{}
	}

	/**
	 * Links a VOD chunk's placeholder to the key that must fill it; applied is read and written
	 * under the module lock.
	 */
	class VerimatrixKey
	{
		boolean applied = false;
		long resourceId = -1;
		long position = 0;
		String  sessionId = null;
		VerimatrixKey()
		{}
	}
}
