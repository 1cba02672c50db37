/*
 * Base for HTTP streaming adapters. It keeps settings copied from an HTTPStreamerItem and adapter
 * properties, and it decides which request paths the adapter takes by prefix and suffix filters.
 * It also drives each session from creation to shutdown. init reads httpStreamerItem without a
 * guard, so setHTTPStreamerItem and setProperties must run before it. For a request, stream names
 * are resolved and cached on the session, the application context is looked up under the vhost
 * lock, and the session is registered with the short timeout. markSessionValid then counts the
 * connection, raises the timeout and binds a clientless stream. Each counting call yields a byte
 * array that a private check rebuilds from ModuleConnect.lc and MediaStreamBase.sinfo.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base: subclasses inherit the shared session, DVR and stream-name handling and add the
 * protocol-specific request work.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> logClass = HTTPStreamerAdapterBase.class;

	public final static String QUERYSTR_SESSIONID = "";
	public final static String QUERYSTR_AUDIOONLY = "";
	public final static String QUERYSTR_PLAYSTART = "";
	public final static String QUERYSTR_PLAYDURATION = "";
	public final static String DATEFORMAT = "";

	/**
	 * The adapter owns this instance, so setProperties merges into it instead of replacing it, and
	 * init and markSessionValid read their values from here.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled only by init; while it is empty, canHandle returns false for every path.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names: determineDvrId hands out dvrPacketizer, isDvrRepeater
	 * looks for dvrRepeater, and startDvrRepeat passes both.
	 */
	protected String dvrPacketizer = Base64.valueOf("", 21 * 27);
	protected String dvrRepeater = FileChunk.copyValueOf(-1 - -9, "");
	/**
	 * Timeout that createSession gives each new session before it is validated; init may replace
	 * it from properties.
	 */
	protected int newSessionTimeout = 3000;
	/**
	 * Timeout that markSessionValid sets once a session is accepted. Its default is four times the
	 * new-session value, so validated sessions outlive unvalidated ones.
	 */
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Formatter fixed to the GMT time zone and the default locale; getHTTPDate uses it for every
	 * call.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.copyValueOf(17*3, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	/**
	 * determineDvrStreamVersion calls this; when it is null, the call throws inside the try, the
	 * error is logged and the version comes back null.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	public HTTPStreamerAdapterBase()
	{
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Keys in the argument overwrite matching keys already held; keys the argument lacks are
		// kept.
		this.properties.putAll(properties);
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The filter block tolerates a null httpStreamerItem, but the reads after it do not, so the
	 * item must be set first.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// Splits the configured list on a separator and trims each entry. Only non-empty
				// entries become filters, so blank entries between separators are dropped, and
				// filter order follows the list.
				String[] filterSpecs = requestFilter.split(Base64.valueOf("", 59 * 47));
				for (int i = 0; i < filterSpecs.length; i++)
				{
					String filterSpec = filterSpecs[i].trim();
					if (filterSpec.length() > 0)
						filters.add(new QuickFilter(filterSpec));
				}
			}
		}
		
		// Copies the live packetizer and repeater names that isLive, isRepeater, the repeat
		// starters and markSessionValid compare against.
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();

		// Each lookup falls back to the field's current value, so missing keys keep the defaults
		// of 3000 and 12000.
		newSessionTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(2 + 84, ""), newSessionTimeout);
		validSessionTimeout  = getProperties().getPropertyInt(FileChunk.copyValueOf(13 * 17, ""), validSessionTimeout);
	}
	
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}

	/**
	 * The live flag is not read: a DVR application gets dvrPacketizer and anything else gets null.
	 */
	protected String determineDvrId(boolean isDvrApplication, boolean live)
	{
		String dvrId = null;
		
		if (isDvrApplication)
			dvrId = dvrPacketizer;

		return dvrId;
	}
	
	/**
	 * Repeater takes precedence over content: (true,true) and (false,true) give 3, (true,false)
	 * gives 1, (false,false) gives 2.
	 */
	protected int determineSessionType(boolean isDvrContent, boolean isDvrRepeater)
	{
		int sessionType;
		
		if (isDvrRepeater)
			sessionType = 3;
		else
			sessionType = isDvrContent?1:2;

		return sessionType;
	}
	
	/**
	 * Only keys are examined, each upper-cased before the compare. The flag therefore counts
	 * whatever its value, and whatever case the client used.
	 */
	protected boolean isDvr(Map<String, String> queryMap)
	{
		for (String key : queryMap.keySet())
		{
			if (key.toUpperCase().equals(Base64.valueOf("", 113 - 52)))
				return true;
		}
		return false;
	}

	/**
	 * Builds a fresh map holding every entry except a fixed key matched case-insensitively; the
	 * caller's map is left unchanged.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> queryMapNoDvr = new HashMap<String, String>();
		
		for (String key : queryMap.keySet())
		{
			if (!key.toUpperCase().equals(FileChunk.copyValueOf(1187 / 206, "")))
			{
				queryMapNoDvr.put(key, queryMap.get(key));
			}
		}
		return queryMapNoDvr;
	}
	
	/**
	 * A version already cached in the session's DVR info wins. Only when none exists, or there is
	 * no session, is the player adapter asked, and a non-null answer is then cached on the session
	 * so later requests for that stream reuse it.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, Map<String, String> queryMap, IHTTPStreamerSession httpSession, String streamName)
	{
		String versionName = null;
		if (httpSession != null)
			versionName = httpSession.getDvrSessionInfo().getStreamVersionName(streamName, false);

		if (versionName == null)
		{
			// A null map is passed so nothing is stored there; the session cache below is the only
			// place the answer is kept.
			versionName = determineDvrStreamVersion(null, dvrStreamManager, queryMap, streamName);
			if (versionName != null && httpSession != null)
				httpSession.getDvrSessionInfo().putStreamVersionMapping(streamName, versionName);
		}
		return versionName;
	}
	
	/**
	 * Returns null when the adapter throws. A non-null answer is also put into streamVersionMap,
	 * but only if both the map and streamName are non-null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> streamVersionMap, IDvrStreamManager dvrStreamManager, Map<String, String> queryMap, String streamName)
	{
		String versionName = null;
		try
		{
			versionName = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, queryMap, streamName);
			if (streamName != null && versionName != null && streamVersionMap != null)
				streamVersionMap.put(streamName, versionName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 25 * 19), Base64.valueOf("", 37 - -62), dvrStreamManager.getContextStr(), streamName, e.toString()), e);
		}
		return versionName;
	}

	public boolean isDvrRepeater(IApplicationInstance appInstance)
	{
		boolean isRepeater = false;
		// True only if the instance has a live stream packetizer registered under dvrRepeater.
		if (appInstance.containsLiveStreamPacketizer(dvrRepeater))
			isRepeater = true;
		return isRepeater;
	}
	
	public boolean isLive(IApplicationInstance appInstance)
	{
		// Both names are checked, so an instance that has either the live packetizer or the live
		// repeater counts as live.
		boolean isLivePacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isLiveRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return (isLivePacketizer || isLiveRepeater);
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean isRepeater = false;
		if (appInstance.containsLiveStreamPacketizer(liveStreamRepeater))
			isRepeater = true;
		return isRepeater;
	}
	
	public boolean canHandle(String filePath)
	{
		// Filters are tried in insertion order and the first match ends the search.
		for(QuickFilter qf : filters)
		{
			if (qf.matches(filePath))
				return true;
		}
		return false;
	}

	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String repeaterName)
	{
		// Does nothing without a repeater media caster definition. Failures are logged and not
		// rethrown, so a repeat that does not start does not fail the request.
		try
    	{
			MediaCasterItem repeaterMediaCasterDef = appContext.getRepeaterMediaCasterDef();
    		if (repeaterMediaCasterDef != null)
    			appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(repeaterName, liveStreamPacketizer, liveStreamRepeater, repeaterMediaCasterDef);
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 1139/206) + ex.toString());
    	}
	}
	
    protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String repeaterName)
    {
    	try
    	{
    		// Same flow as startLiveStreamRepeat, except that it passes the DVR packetizer and
    		// repeater names.
    		MediaCasterItem repeaterMediaCasterDef = appContext.getRepeaterMediaCasterDef();
    		if (repeaterMediaCasterDef != null)
    			appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(repeaterName, dvrPacketizer, dvrRepeater, repeaterMediaCasterDef);
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.copyValueOf(27 * 53, "") + ex.toString());
    	}
    }

	/**
	 * The stream comes from the instance's stream map under the next free index and has no client
	 * attached.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, final String streamName)
	{
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		IMediaStream stream = mediaStreamMap.getStreamClientless(mediaStreamMap.getNextStreamIndex(), streamName);
		return stream;
	}

    protected void initStream(IMediaStream stream, String requestedFileName, String queryString, boolean isRepeater)
	{
    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
    	appInstance.getModFunctions();
    	String streamType = null;
    	String streamName = requestedFileName;
    	String streamExt = Base64.valueOf("", -26 - -20);
    	// Splits any extension off the requested name; the value set above is passed in as the
    	// default. The name and extension then go to setName separately.
    	String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = streamNameExt[0];
		streamExt = streamNameExt[1];
    	// The name is cut at the query position only when it carries no context marker, so names
    	// with one keep their full text.
    	boolean hasContextName = streamName.indexOf(FileChunk.copyValueOf(41 * 15, "")) >= 0;
    	int queryStart = streamName.indexOf("");
    	if (!hasContextName && queryStart >= 0) 
    		streamName = streamName.substring(0, queryStart);
    	
		// Opens the stream and marks it for play before naming it, and marks it as playing
		// afterwards.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, streamType, streamExt, queryString, 0.0, -1.0, 1);
		stream.setIsPlaying(true);
		
		// Get stream play instance
		IMediaStreamPlay streamPlayer = stream.getPlayer();
		
		// reset and start play if we need it
		if (isRepeater && streamPlayer != null)
		{
			// For repeaters an existing player is reset, interrupted and started, in that order,
			// so playback begins anew instead of continuing.
			streamPlayer.reset(true);
			streamPlayer.interruptPlay();
			streamPlayer.startPlay();
		}

		IVHost vhost = appInstance.getVHost();
		// Sets the vhost, application and instance as global log values before the info line so
		// that line carries them.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 49 * 19), vhost.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(43 * 43, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1 + 68, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(logClass).info(null, stream, FileChunk.copyValueOf(72 + 13, ""), "", 200, null);
	}

	/**
	 * Prints each request header to standard output, one line per header.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		for (String key : httpRequest.getHeaderNames())
		{
			String val = httpRequest.getHeader(key);
			System.out.println(key+""+val);
		}
	}
	
	/**
	 * Returns null for null or empty input and when no part matches. Otherwise it takes the text
	 * after the delimiter in the first trimmed part that begins with the fixed prefix.
	 */
	protected String parseSessionId(String queryString)
	{
		String sessionId = null;
		
		if (queryString != null && queryString.length() > 0)
		{
			String[] queryStrParts = queryString.split(FileChunk.copyValueOf(53 - -5, ""));
			for (int i = 0; i < queryStrParts.length; i++)
			{
				String queryStrPart = queryStrParts[i].trim();
				if (queryStrPart.length() > 0 && queryStrPart.startsWith(Base64.valueOf("", -4 - -21)))
				{
					int pos = queryStrPart.indexOf("");
					if (pos >= 0)
					{
						sessionId = queryStrPart.substring(pos+1);
						break;
					}
				}
			}
		}
		return sessionId;
	}

    /**
     * Starts from a copy of ModuleConnect.lc and XORs byte i with byte (i+11) mod n of a
     * BigInteger stored in MediaStreamBase.sinfo. For example, with n = 5, byte 0 uses index 1 and
     * byte 4 uses index 0. The array goes to the connection counter and is returned. Because
     * exceptions are swallowed after the copy is made, the result is never null.
     */
    protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	byte[] newBytes = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, newBytes, 0, ModuleConnect.lc.length);

    	try
    	{
        	byte[] tBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(3 - -27, ""))).toByteArray();
        	for(int i=0; i<newBytes.length; i++)
        		newBytes[i] ^= tBytes[(i+11)%tBytes.length];
    		appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), newBytes);
    	}
    	catch(Exception e)
    	{
    	}
    	return newBytes;
    }

    /**
     * Same transform as acceptNewConnection, but with another sinfo value and with the reject
     * reason passed through to the counter.
     */
    protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int reason)
    {
    	byte[] newBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newBytes, 0, ModuleConnect.lc.length);
		
    	try
    	{
        	byte[] tBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 38 - -8))).toByteArray();
        	for(int i=0; i<newBytes.length; i++)
        		newBytes[i] ^= tBytes[(i+11)%tBytes.length];
    		appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), reason, newBytes);
    	}
    	catch(Exception e)
    	{
    	}

    	return newBytes;
    }
    
    /**
     * When the session has no application instance, the counter is not called and the plain copy
     * of lc is returned.
     */
    protected byte[] disconnectConnection(IHTTPStreamerSession httpSession)
    {
    	byte[] newBytes = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, newBytes, 0, ModuleConnect.lc.length);
    	
    	try
    	{
    		IApplicationInstance appInstance = httpSession.getAppInstance();
    		if (appInstance!= null)
    		{
    			byte[] tBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 53 * 7))).toByteArray();
    			for(int i=0; i<newBytes.length; i++)
    				newBytes[i] ^= tBytes[(i+11)%tBytes.length];
    			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), newBytes);
    		}
    	}
    	catch(Exception e)
    	{
    	}
    	return newBytes;
    }
    
    /**
     * Returns null when the counter refuses or throws. Otherwise it returns the copied array as
     * the counter left it.
     */
    protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	boolean valid = false;
    	
		byte[] newBytes = null;
		try
		{
	    	newBytes = new byte[ModuleConnect.lc.length];
	    	System.arraycopy(ModuleConnect.lc, 0, newBytes, 0, ModuleConnect.lc.length);
  			valid = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), newBytes);
		}
		catch(Exception e)
		{
		}
    	
    	if (!valid)
    		return null;
    	return newBytes;
    }

    public int getIdleFrequency()
    {
    	// Requires httpStreamerItem to be set, like init.
    	return httpStreamerItem.getIdleFrequency();
    }

	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	public String extractResolvedName(IApplicationInstance appInstance, String mediaCasterStreamName)
	{
		// Any failure is logged and the input is returned unchanged. When the parsed name contains
		// the marker, a URL-to-name result replaces it only if that result is non-null. Otherwise
		// the parsed name replaces it.
		String rtn = mediaCasterStreamName;
		try
		{
			String name = MediaCasterItem.parseIdString(mediaCasterStreamName).getName();

			if (name.indexOf(FileChunk.copyValueOf(47 * 45,"")) >= 0)
			{
				String rollback = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (rollback != null)
					rtn = rollback;
			}
			else
				rtn = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 61*63) + e.toString());
		}
		return rtn;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String cupertinoId)
	{
		// Convenience overload that never auto-creates the application or instance.
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, cupertinoId, false);
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String cupertinoId, boolean isAutoCreateApp)
	{
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext appContext = null;

		// The write lock covers the whole check-then-get sequence, and the finally block releases
		// it even if a lookup throws.
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			IApplication application = null;
	    	// Without isAutoCreateApp, only an application and instance already reported as loaded
	    	// are used. Any missing link, or an instance without this adapter's streamer name,
	    	// yields null.
	    	if (isAutoCreateApp || vhost.isApplicationLoaded(appName))
	    	{
				application = vhost.getApplication(appName);
				if (application != null && (isAutoCreateApp || application.isAppInstanceLoaded(appInstanceName)))
					appInstance = application.getAppInstance(appInstanceName);

				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
					appContext = appInstance.getHTTPStreamerApplicationContext(cupertinoId, true);
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(37 * 57, "") + e.toString());
    	}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appContext;
	}
	
	/**
	 * Gives the session an id from the vhost's registry, keyed by client address. It starts with
	 * the short newSessionTimeout and timing enabled. Registration comes last, after every field
	 * is set, and listeners are not told until notifySessionCreate.
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String ipAddress)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		
		httpSession.setSessionId(sessions.getNextSessionId(ipAddress));
		httpSession.setVHost(vhost);
		httpSession.setSessionTimeout(newSessionTimeout);
		httpSession.setTimeoutSession(true);
		httpSession.setHTTPStreamerAdapter(this);
		httpSession.setAppInstance(appInstance);

		sessions.addSession(httpSession);
		
		return httpSession;
	}
	
	/**
	 * Each notification has its own try block, so one failing listener does not stop the rest. The
	 * registry is told first, then the generic module hook, then any protocol-specific hook.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		
		try
		{
			sessions.notifySessionCreate(httpSession);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 412 / 63) + ex.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -24 - -21) + ex.toString());
		}
		
		
		// Cupertino and Smooth hooks are chosen by the session's class. The San Jose hook below is
		// chosen by protocol code 2, and its cast throws, gets caught and is logged if that
		// session is not an HTTPStreamerSessionSanJose.
		if (httpSession instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(6 + 48, "") + ex.toString());
			}
		}

		
		if (httpSession instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(13 - -43, "") + ex.toString());
			}
		}
		
		// San Jose session protocol
		if (httpSession.getSessionProtocol() == 2)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(1438 / 225, "") + ex.toString());
			}
		}
	}

    public void shutdownSession(IHTTPStreamerSession httpSession)
    {
    	// Only active sessions are uncounted, and the bytes that disconnectConnection returns are
    	// then checked by verifyDisconnectBytes.
    	if (httpSession.isActive())
    	{
    		byte[] checkBytes = null;
	
    		checkBytes = disconnectConnection(httpSession);
	
    		if (checkBytes != null)
    		{
				verifyDisconnectBytes(checkBytes);
    		}
    	}
    }

	protected void markSessionValid(IApplicationInstance appInstance, String requestedFileName, String requestedStreamName, String queryString, String subName, IHTTPStreamerSession httpSession, String ipAddress)
	{
		// A null instance only deactivates the session. Otherwise the connection is validated, the
		// bytes checked, the connection accepted, and the bytes checked again before the session
		// is added.
		if (appInstance != null)
		{
			byte[] checkBytes = validateNewConnection(appInstance, httpSession);

			// A validation refusal deactivates the session and logs a 413 line with its id.
			if (checkBytes == null)
			{
				httpSession.setActive(false);
				// updateLoggingValues and clearLoggingValues bracket each log call, so that line
				// carries the session fields without leaving them set.
				httpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, subName, FileChunk.copyValueOf(412 / 111, ""), 413, httpSession.getSessionId());
				httpSession.clearLoggingValues();
			}
			else
			{
				verifyAcceptBytes(checkBytes);
				checkBytes = acceptNewConnection(appInstance, httpSession);	
				if (checkBytes == null)
				{
					httpSession.setActive(false);
					httpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, subName, FileChunk.copyValueOf(59 * 9, ""), 413, httpSession.getSessionId());
					httpSession.clearLoggingValues();
				}
				else
				{
					verifyBytesWithDetails(checkBytes);

					// The session joins the instance only after both byte checks have passed.
					appInstance.addHTTPStreamerSession(httpSession);

					// Timeout and validated flag change together under the session lock, so a
					// thread holding that lock never sees one change without the other. The cast
					// requires an HTTPStreamerSessionBase.
					synchronized(httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpSession).setValidated(true);
					}

					httpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, subName, FileChunk.copyValueOf(37 * 43, ""), 200, httpSession.getSessionId());
					httpSession.clearLoggingValues();
				
					boolean isRepeater = isRepeater(appInstance);
					
					// The stream name comes from a property. For repeaters a second property
					// overrides it, falling back to the first value when that second property is
					// absent.
					String streamName = properties.getPropertyStr(Base64.valueOf("", 110 + 66));
					if (isRepeater)
						streamName = properties.getPropertyStr(Base64.valueOf("", 20 - 17), streamName);
					
					IMediaStream liveStream = createStream(appInstance, streamName);
					liveStream.setHTTPStreamerSession(httpSession);

					liveStream.setLiveStreamPacketizer(liveStreamPacketizer);
					liveStream.setLiveStreamRepeater(liveStreamRepeater);
					
					// When the instance reports content type 2 for the requested stream, media
					// caster play is turned off before initStream runs.
					if (appInstance.getMediaReaderContentType(requestedStreamName) == 2)
						liveStream.setMediaCasterPlay(false);
					initStream(liveStream, requestedFileName, queryString, isRepeater);
					// The session keeps the stream so later requests on it reach the same stream.
					httpSession.setStream(liveStream);
				}
			}
		}
		else
		{
			httpSession.setActive(false);
		}
	}

    /**
     * Rebuilds the expected bytes on its own from a copy of lc. Each byte is XORed with B at (i+3)
     * and (i+2) and with A at (i+8) and (i+1), each index taken modulo that array's length. The
     * first byte that differs from checkBytes is logged, and the process exits with status 1.
     * checkBytes must be at least as long as lc.
     */
    private static void verifyAcceptBytes(byte[] checkBytes)
    {
    	byte[] newBytes = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, newBytes, 0, ModuleConnect.lc.length);
		BigInteger tA = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 52 + 73)));
		BigInteger tB = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(922 / 177, "")));
		byte[] tAbytes = tA.toByteArray();
		byte[] tBbytes = tB.toByteArray();
		int tAl = tAbytes.length;
		int tBl = tBbytes.length;
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			newBytes[i] ^= tBbytes[(i+3)%tBl];
			newBytes[i] ^= tAbytes[(i+8)%tAl];
			newBytes[i] ^= tBbytes[(i+2)%tBl];
			newBytes[i] ^= tAbytes[(i+1)%tAl];
			
			if (newBytes[i] != checkBytes[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(-61 - 26, "") + checkBytes[i] + "" + newBytes[i]);
				System.exit(1);
			}
		}
    }
    
    /**
     * Same pattern as verifyAcceptBytes with two XORs per byte: A at (i+11) and B at (i+8), each
     * modulo its length.
     */
    private static void verifyDisconnectBytes(byte[] checkBytes)
    {
    	byte[] newBytes = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, newBytes, 0, ModuleConnect.lc.length);
		BigInteger tA = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 3 * 25)));
		BigInteger tB = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(436 / 119, "")));
		byte[] tAbytes = tA.toByteArray();
		byte[] tBbytes = tB.toByteArray();
		int tAl = tAbytes.length;
		int tBl = tBbytes.length;
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			newBytes[i] ^= tAbytes[(i+11)%tAl];
			newBytes[i] ^= tBbytes[(i+8)%tBl];

			if (checkBytes[i] != newBytes[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -15 - -18) + checkBytes[i] + "" + newBytes[i]);
				System.exit(1);
			}
		}
    }
    
    /**
     * Same two-step XOR as verifyDisconnectBytes, but it records the byte before and after each
     * step. On a mismatch it logs them with the index and all array lengths before exiting.
     */
    private static void verifyBytesWithDetails(byte[] checkBytes)
    {
    	byte[] newBytes = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, newBytes, 0, ModuleConnect.lc.length);
		BigInteger tA = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(1200 / 226, "")));
		BigInteger tB = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 23 * 55)));
		byte[] tAbytes = tA.toByteArray();
		byte[] tBbytes = tB.toByteArray();
		int tAl = tAbytes.length;
		int tBl = tBbytes.length;
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			byte oldI = newBytes[i];
			newBytes[i] ^= tAbytes[(i+11)%tAl];
			byte mid1 = newBytes[i];
			newBytes[i] ^= tBbytes[(i+8)%tBl];
			byte mid2 = newBytes[i];
			
			if (checkBytes[i] != newBytes[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(41 * 23, "")+i+Base64.valueOf("", 13 * 51)+ checkBytes[i] + FileChunk.copyValueOf(57 - 7, "") + newBytes[i] + FileChunk.copyValueOf(31 * 55,"") + oldI + ""+ mid1 + ""+ mid2 + ""+Base64.valueOf("", -18 - 10) + tAbytes.length + ""+tBbytes.length+FileChunk.copyValueOf(794 / 117, "")+checkBytes.length+""+ModuleConnect.lc.length+""+newBytes.length+"");
				System.exit(1);
			}
		}
    }
    
	/**
	 * Parts are cached per session under the requested file name, so only the first request for a
	 * name does the work. Later requests get the cached object back.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isCnameTransportRepeater, String requestedFileName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		boolean isNewStreamNameParts = false;
		
		if (httpSession != null)
			streamNameParts = httpSession.getStreamNameParts(requestedFileName);

		if (streamNameParts == null)
		{
			isNewStreamNameParts = true;
			streamNameParts = new HTTPStreamerStreamNameParts();
			streamNameParts.originalName = requestedFileName;
			streamNameParts.streamExt = null;
			
			// Play aliases are resolved first, then the extension is split off. This cast requires
			// the instance to be an ApplicationInstance.
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(requestedFileName, httpSession);
			
			String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = streamNameExt[0];
			streamNameParts.streamExt = streamNameExt[1];
			
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			
			// For cname transport repeaters, the resolved name is first mapped to a repeater name.
			// The resolved name is then derived back from that repeater name, so the two stay
			// consistent.
			if (isCnameTransportRepeater && streamNameParts.repeaterName != null)
			{
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}
			
			if (streamNameParts.streamExt == null)
			{
				// When no extension was found, one is chosen from the name's suffix. resolvedName
				// must be non-null here or toLowerCase throws.
				String streamNameCheck = streamNameParts.resolvedName.toLowerCase();
				if (streamNameCheck.endsWith(Base64.valueOf("", 40 - 16)) || streamNameCheck.endsWith(Base64.valueOf("", 41 + 10)))
					streamNameParts.streamExt = Base64.valueOf("", 780 / 234);
				else
					streamNameParts.streamExt = Base64.valueOf("", 17 * 55);
			}
		}
		// Only newly built parts are stored, so a cached entry is never rewritten.
		if (isNewStreamNameParts && httpSession != null)
			httpSession.putStreamNameParts(requestedFileName, streamNameParts);
		
		return streamNameParts;
	}
	
	public String getHTTPDate()
	{
		// Formats the current time in GMT and appends a fixed suffix.
		return fastDateFormat.format(new Date()) + Base64.valueOf("", 43 * 61);
	}

	/**
	 * Classifies each spec once into a type and match text, so matches is a single switch. Specs
	 * that fit no form stay FILTER_UNKNOWN, are logged as a warning, and match nothing.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;
		
		public QuickFilter(String filterSpec)
		{
			pattern = filterSpec;
			if (filterSpec.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (filterSpec.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				// Drops the first character and keeps the rest as the required suffix; for
				// example, a 5-character spec leaves 4 characters to match at the end.
				matchText = pattern.substring(1);
			}
			else if (filterSpec.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				// Drops the last character and keeps the rest as the required prefix.
				matchText = pattern.substring(0, pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 13 * 25) + pattern);
			}
		}
		
		final boolean matches(String streamName)
		{
			switch(filterType)
			{
			case FILTER_MATCHALL:
				return true;
			case FILTER_STARTSWITH:
				return streamName.startsWith(matchText);
			case FILTER_ENDSWITH:
				return streamName.endsWith(matchText);
			case FILTER_REGEX:
				return false;
			default:
				return false;
			}
		}
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String resolvedStreamName)
	{
		// Joins the vhost name, the instance context string and the stream name, in that order.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + resolvedStreamName;
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
    	// Only VHostWorkerThread threads record the instance; any other thread is left unchanged.
    	if (Thread.currentThread() instanceof VHostWorkerThread)
    		((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Returns 0 when the parameter is absent or fails to parse; a parse failure also prints the
	 * stack trace and logs a warning. Long.decode also accepts hex with 0x or # and octal with a
	 * leading 0, so "010" gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String queryParam)
	{
		long value = 0;
		
		String svalue = queryMap.get(queryParam);
		if (svalue != null)
		{
			try
			{
				// Removes only the first match of a fixed pattern, then trims, before decoding.
				svalue = svalue.replaceFirst(Base64.valueOf("", 53 - 11), "");
				svalue = svalue.trim();
				value = Long.decode(svalue);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(31 * 47, ""), queryParam, svalue));
			}
		}
		return value;
	}
}
