/*
 * Holds the state of one RTP/RTSP client session: its identity, the client's request details, the
 * authentication handlers, redirect settings, packetizer overrides and the RTPStream objects set
 * up for it. The RTSP handling code fills the session through its setters and calls the on*
 * methods, which pass each request to a snapshot of the registered IRTSPActionNotify listeners.
 * setAppInstance registers the session with an application instance and arms shutdown().
 * shutdown() then runs its teardown once: it marks the connection closed, shuts down every stream
 * and unhooks the write listener. updateLoggingValues and clearLoggingValues publish session
 * details into, and remove them from, the global logging values.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; a new session starts at AUTHMETHOD_UNKNOWN (0) until
	 * setLastAuthenticateMethod is called.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	
	/**
	 * Streams are kept twice: by stream id for lookup, and in addition order so the most recently
	 * added stream can be found; add and remove update both collections.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	
	protected IVHost vhost = null;
	protected String userAgent = FileChunk.copyValueOf(29 * 43, "");
	protected String cookieStr = null;
	protected String ip = Base64.valueOf("", -21 - 39);
	
	/**
	 * Starts true, so a session counts as valid unless rejectSession or setSessionValid(false) is
	 * called.
	 */
	protected boolean isSessionValid = true;
	
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Set together with appInstance, but cleared at the end of shutdown(RTPRequestStatus), so it
	 * works as a run-once guard for the teardown.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	
	/**
	 * Created with a back-reference to this session; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after teardown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Separate baselines for addIOPerformance and addIOPerformance2, so two callers can each take
	 * deltas without disturbing each other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	/**
	 * Passed to the connection counter's disconnect call during shutdown.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false; 
	
	protected RTPIdleHandler idleHandler = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	
	/**
	 * Both bounds stay at -1 until a caller sets them.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	
	protected boolean shutdownClient = false;
	
	/**
	 * Per-session packetizer overrides keyed by id; each map stays null until its first put, and
	 * the getters then fall back to the RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	/**
	 * Used by redirectSession(url), which leaves the code unchanged, so a session redirected that
	 * way reports 302 unless a code was set separately.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.valueOf("", -62 - -50);
	protected String redirectSessionURL = null;
	
	/**
	 * Records the creation time in wall-clock milliseconds and sets the connection type on the
	 * holder before any other use.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Points the stream back at this session first, then files it under its own stream id; adding
	 * a second stream with the same id replaces the map entry but leaves both in the order list.
	 */
	public void addRTSPStream(RTPStream rtsps)
	{
		rtsps.setSession(this);
		streams.put(rtsps.getStreamId(), rtsps);
		streamsOrder.add(rtsps);
	}
	
	/**
	 * Looks up by the given name in the id-keyed map; the order list is only touched when the map
	 * held an entry, and the removed stream is returned (null if absent).
	 */
	public RTPStream removeRTSPStream(String streamName)
	{
		RTPStream rtpStream = streams.remove(streamName);
		if(rtpStream != null)
			streamsOrder.remove(rtpStream);
		
		return rtpStream;
	}

	public RTPStream getRTSPStream(String streamName)
	{
		return streams.get(streamName);
	}

	/**
	 * Returns the most recently added stream that is still registered, or null when there is none;
	 * several methods here treat this stream as the session's current stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtpStream = null;
		if(streamsOrder.size() > 0)
			rtpStream = streamsOrder.get(streamsOrder.size()-1);
		return rtpStream;
	}
	
	/**
	 * Only the vhost and user agent accessors are synchronized; the other fields are read and
	 * written without a lock.
	 */
	public synchronized IVHost getVHost()
	{
		return vhost;
	}

	public synchronized void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized String getUserAgent()
	{
		return userAgent;
	}

	public synchronized void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}	
	
	/**
	 * Forwards the touch to every registered stream; nothing is touched when the session has no
	 * streams.
	 */
	public void touch()
	{
		for(RTPStream rtpStream : streams.values())
			rtpStream.touch();
	}
	
	/**
	 * Uses a fresh RTPRequestStatus for callers that have none.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * Does nothing until setAppInstance has been given a non-null instance, and does nothing on a
	 * second call because the guard field is cleared at the end.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		if (appInstanceShutdown != null)
		{
			// The connection-counter disconnect and the key check run only while the session is
			// marked connected, and the flag is cleared afterwards.
			if (isConnected())
			{
				byte[] key = deriveDisconnectKey();
				if (key != null)
					verifyDisconnectKey(key);
				setConnected(false);
			}
			
			// Removes the session through appInstance, not the guard field; setAppInstance sets
			// both to the same value.
			appInstance.removeRTPSession(this);
			
			for (RTPStream rtpStream : streams.values())
			{
				// A failure in one stream's shutdown is logged and the loop goes on, so every
				// stream gets its shutdown call.
				try
				{
					rtpStream.shutdown(requestStatus);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.copyValueOf(141, "") + e.toString());
				}
			}
			// Both stream collections are emptied together so the map and the order list stay
			// consistent.
			streams.clear();
			streamsOrder.clear();
			
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
			
			// Clearing the guard makes later shutdown calls no-ops.
			appInstanceShutdown = null;
		}
	}
	
	/**
	 * Copies ModuleConnect.keyMaterial, XORs it with bytes of a BigInteger read from
	 * MediaStreamBase.sinfo, hands the result to the application's connection counter as the
	 * disconnect key and returns it to shutdown for checking.
	 */
	private final byte[] deriveDisconnectKey()
	{
		byte[] key = new byte[ModuleConnect.keyMaterial.length];
		System.arraycopy(ModuleConnect.keyMaterial, 0, key, 0, ModuleConnect.keyMaterial.length);
		try
		{
			BigInteger maskValue = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", -61 - -57));
			byte[] mask = maskValue.toByteArray();
			// Mask bytes are taken with an offset of 11, wrapping around the mask; with a 4-byte
			// mask, key byte 0 uses mask[3] and key byte 1 uses mask[0].
			for (int i = 0; i < key.length; i++)
			{
				key[i] = (byte) ((int) key[i] ^ mask[(i + 11) % mask.length]);
			}
			// Any exception in the mask step or the disconnect is swallowed.
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			// the key is returned even if the disconnect fails
		}
		// The copy is made before the try block, so an array is returned even when the masking or
		// the disconnect threw partway.
		return key;
	}
	
	/**
	 * Rebuilds the expected key from the same key material with two masks from
	 * MediaStreamBase.sinfo, and compares it byte by byte with the key that was produced.
	 */
	private final void verifyDisconnectKey(byte[] key)
	{
		byte[] expectedKey = new byte[ModuleConnect.keyMaterial.length];
		System.arraycopy(ModuleConnect.keyMaterial, 0, expectedKey, 0, ModuleConnect.keyMaterial.length);
		BigInteger firstMaskValue = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-62 - 40, ""));
		BigInteger secondMaskValue = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 318 / 86));
		byte[] firstMask = firstMaskValue.toByteArray();
		byte[] secondMask = secondMaskValue.toByteArray();
		// Each byte is XORed with the first mask at offset 11 and then with the second at offset
		// 8, both wrapping; with a 3-byte second mask, byte 0 uses secondMask[2].
		for (int i = 0; i < ModuleConnect.keyMaterial.length; i++)
		{
			expectedKey[i] = (byte) ((int) expectedKey[i] ^ firstMask[(i + 11) % firstMask.length]);
			expectedKey[i] = (byte) ((int) expectedKey[i] ^ secondMask[(i + 8) % secondMask.length]);
			// On the first differing byte the two values are logged and System.exit(1) ends the
			// whole JVM, not just this session.
			if (key[i] != expectedKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 531) + key[i] + (String) "" + expectedKey[i]);
				System.exit(1);
			}
		}
	}
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastMethod)
	{
		this.lastAuthenticateMethod = lastMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new instance before storing it, and arms shutdown by setting
	 * the guard field; passing null clears both fields and leaves the idle frequency unchanged.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
		{
			appInstance.addRTPSession(this);
		}
		this.appInstance = appInstance;
		this.appInstanceShutdown = appInstance;
		
		// The idle frequency is copied once from the application instance; later changes there do
		// not reach this session.
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * True when either an ANNOUNCE or a DESCRIBE was recorded for the session.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Adds to value only while the current stream exists and has a stream attached; otherwise the
	 * baseline is kept and the traffic is counted on a later call.
	 */
	public void addIOPerformance(IOPerformanceCounter value)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter streamPerformanceCounter = getIOPerformanceCounter();
			// The session counter is cloned so the stored baseline is a snapshot that later
			// traffic cannot change.
			streamPerformanceCounter = streamPerformanceCounter.clone();
			// The snapshot and the previous baseline go to addDifference on value, and the
			// snapshot then becomes the baseline, so each call covers only the traffic since the
			// last one.
			value.addDifference(streamPerformanceCounter, totalIOPerformanceLast);
			totalIOPerformanceLast = streamPerformanceCounter;
		}
	}
	
	/**
	 * Same as addIOPerformance but with its own baseline, totalIOPerformance2Last.
	 */
	public void addIOPerformance2(IOPerformanceCounter value)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter streamPerformanceCounter = getIOPerformanceCounter();
			streamPerformanceCounter = streamPerformanceCounter.clone();
			value.addDifference(streamPerformanceCounter, totalIOPerformance2Last);
			totalIOPerformance2Last = streamPerformanceCounter;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}
	
	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes session, application, vhost, URL, stream, traffic and media-file details as global
	 * log values; it needs a numeric session id and non-null appInstance and vhost.
	 */
	public void updateLoggingValues()
	{	
		// Integer.parseInt throws NumberFormatException when the session id is not a decimal
		// integer, and the remaining values are then not set.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 978 / 239), Integer.valueOf(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -40 - 35), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 49 - 60), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 19 * 35), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -11 - -28), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(35 - -35, ""), getVHost().getName());
		
		// url starts empty and gets a server ip and port prefix only when u is non-null and the
		// lowercase check below finds no match.
		String url = "";
		String u = getUri();
		String qStr = getQueryStr();
		// The query string is appended to the URI only when it is non-empty.
		if (qStr != null && qStr.length() > 0)
			u += (String) "" + qStr;
		
		String r = getReferrer();
		if (r == null)
			r = "";
		r = r.replace("", FileChunk.copyValueOf(457 / 99, ""));
		
		if (u != null && u.toLowerCase().indexOf(FileChunk.copyValueOf(11 * 51, "")) < 0)
		{
			url = FileChunk.copyValueOf(9 * 25, "") + serverIp + (String) "" + serverPort;
			if (!u.startsWith(""))
				url = (String) "" + url;
		}
		
		String streamName = null;
		RTPStream rtpStream = getRTSPStream();
		
		// The stream name comes from the most recently added stream; with no stream its log value
		// is removed rather than left from an earlier request.
		if (rtpStream != null)
			streamName = rtpStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 63 * 45), url + u);
		// Two pairs of values are written: one uses the URI with the query string appended, the
		// other the bare URI field.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 21 * 23), url + this.uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(29 * 29, ""), url + u);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(792 / 122, ""), url + this.uri);
		
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(460 / 75, ""), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 895 / 198));
		
		// Without a query string the three query-related log values are removed, so stale values
		// from a previous request are not reported.
		if (qStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(719 / 122, ""), qStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-41 - -43, ""), qStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 1081 / 244), qStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-49 - 59, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 70 - 56));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 37 * 7));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 789 / 222), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(727 / 125, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 63 * 61), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(27 * 21, ""), serverPort);
		
		long totalMessageOut = 0;
		long totalMessageIn = 0;

		// Byte totals are read from the session counter only when a current stream exists;
		// otherwise 0 is logged for both.
		if (rtpStream != null)
		{
			totalMessageOut = getIOPerformanceCounter().getMessagesOutBytes();
			totalMessageIn = getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(712 / 109, ""), Long.valueOf(totalMessageOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 19 - 30), Long.valueOf(totalMessageIn));
		// Elapsed time is logged in seconds; 2500 ms is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 5 * 43), Double.valueOf((double) elapsedTime.getTime() / 1000.0));
		
		// Media-reader details are logged only when the current stream has a reader; the duration
		// is also divided by 1000, so 90000 becomes 90.0.
		if (rtpStream != null)
		{
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 20 + 78), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 62 + 40), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 467 / 76), Long.valueOf(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-28 - 61, ""), Double.valueOf((double) mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(63 * 11, ""), Long.valueOf(rtpStream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes a fixed set of global log values; call it after logging so the values do not carry
	 * over to the next log event.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 55 - 5));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(45 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 80 - 4));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-27 - 22, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(36 - 33, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(43 + 79, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 52 - -31));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(9 * 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 775 / 227));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 1127 / 225));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -7 - -63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 35 * 51));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-28 - -8, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 15 * 25));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 466 / 81));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 17 * 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 929 / 141));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(812 / 161, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 1342 / 210));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(3 * 33, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-56 + 71, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 182 / 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 83 - 40));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-10 - -15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 1230 / 180));
	}

	/**
	 * Adding and removing lock the listener list, matching the lock taken when it is copied for
	 * dispatch.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Copies the listeners under the lock so dispatch runs outside it, which lets a listener add
	 * or remove listeners during a callback; returns null instead of an empty list when there are
	 * none.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListeners2 = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListeners2 = new ArrayList<IRTSPActionNotify>();
				actionListeners2.addAll(actionListeners);
			}
		}

		return actionListeners2;
	}
	
	/**
	 * Each on* method below follows this pattern: take a snapshot, then call every listener in
	 * registration order; an exception from one listener propagates and skips the listeners after
	 * it.
	 */
	public void onDescribe(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onDescribe(this, inMsg, responseMsg);
			}
		}
	}
	
	/**
	 * Same snapshot-and-dispatch pattern as onDescribe, for ANNOUNCE.
	 */
	public void onAnnounce(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onAnnounce(this, inMsg, responseMsg);
			}
		}
	}
	
	public void onGetParameter(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onGetParameter(this, inMsg, responseMsg);
			}
		}
	}
	
	public void onSetParameter(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onSetParameter(this, inMsg, responseMsg);
			}
		}
	}
	
	public void onOptions(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onOptions(this, inMsg, responseMsg);
			}
		}
	}
	
	public void onPause(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onPause(this, inMsg, responseMsg);
			}
		}
	}
	
	/**
	 * Same snapshot-and-dispatch pattern, for PLAY.
	 */
	public void onPlay(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onPlay(this, inMsg, responseMsg);
			}
		}
	}
	
	public void onRecord(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onRecord(this, inMsg, responseMsg);
			}
		}
	}
	
	public void onRedirect(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onRedirect(this, inMsg, responseMsg);
			}
		}
	}

	public void onSetup(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onSetup(this, inMsg, responseMsg);
			}
		}
	}

	/**
	 * Same snapshot-and-dispatch pattern, for TEARDOWN.
	 */
	public void onTeardown(RTSPRequestMessage inMsg, RTSPResponseMessages responseMsg)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify actionListener : actionListeners2)
			{
				actionListener.onTeardown(this, inMsg, responseMsg);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
    /**
     * A per-session audio override for the id wins; otherwise the lookup is delegated to the
     * RTPContext with the given application instance.
     */
    public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int id)
    {
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = (audioPacketizers!=null)?audioPacketizers.get(Integer.valueOf(id)):null;
		if (packetizerItem == null)
			packetizerItem = rtspContext.getAudioPacketizerItem(appInstance, id);    
		return packetizerItem;
    }
    
    /**
     * Same lookup order as the audio version, using the video override map.
     */
    public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int id)
    {
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = (videoPacketizers!=null)?videoPacketizers.get(Integer.valueOf(id)):null;
		if (packetizerItem == null)
			packetizerItem = rtspContext.getVideoPacketizerItem(appInstance, id);    
		return packetizerItem;
    }

    /**
     * Same lookup order, using the stream override map.
     */
    public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int id)
    {
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = (streamPacketizers!=null)?streamPacketizers.get(Integer.valueOf(id)):null;
		if (packetizerItem == null)
			packetizerItem = rtspContext.getStreamPacketizerItem(appInstance, id);    
		return packetizerItem;
    }
	
	/**
	 * Creates the map on first use; a second put for the same id replaces the earlier item.
	 */
	public void putAudioPacketizerItem(int id, String className)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(Integer.valueOf(id), new RTPPacketizerItem(className));
	}
	
	public void putVideoPacketizerItem(int id, String className)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(Integer.valueOf(id), new RTPPacketizerItem(className));
	}
	
	public void putStreamPacketizerItem(int id, String className)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(Integer.valueOf(id), new RTPPacketizerItem(className));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect with the given URL and keeps the current code, 302 unless
	 * changed.
	 */
	public void redirectSession(String url)
	{
		redirectSession = true;
		redirectSessionURL = url;
	}

	/**
	 * Marks the session for redirect and sets both the URL and the status code.
	 */
	public void redirectSession(String url, int code)
	{
		redirectSession = true;
		redirectSessionURL = url;
		redirectSessionCode = code;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String msg)
	{
		this.redirectSessionMessage = msg;
	}

}
