/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it as a local
 * clientless stream. init sets up the local stream and calls connect, which decodes a list of
 * candidate URLs and starts one background Reconnector. The Reconnector opens a session, and a
 * chain of callbacks follows: HandshakeResult sends connect, ConnectResult creates a stream, and
 * StreamCreateResult subscribes and plays. The callback objects, the watchdog and the idle ping
 * share the URL list, the current index and tryConnect under lock, while lockReconnector guards
 * the reconnector and watchdog flags. Session loss, a failed ping or a watchdog stall each lead
 * back to the Reconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Media caster that drives an outbound connection per receiver instance; its inner classes are
 * bound to this instance and read its fields directly rather than through their owner reference.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
    public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;	
	protected boolean tryConnect = false;					//Flag as to whether it should try to reconnect
	protected int tryConnectStart = 0;							//Which liveStreamURL to try first on reconnect.
	protected boolean isReconnectorRunning = false;		//Flag to prevent if two threads are trying to reconnect i.e. one shouldn't wait for the other
	/**
	 * Set while doWatchdog runs; the Reconnector loop skips its connect attempt on any pass where
	 * this is true, so the two never work on the connection at the same time.
	 */
	protected boolean isReconnectorWatchdog = false;
	/**
	 * Guards isReconnectorRunning and isReconnectorWatchdog; it is separate from lock, so these
	 * flags can be checked or cleared while lock is held without taking lock again.
	 */
	protected Object lockReconnector = new Object();
	/**
	 * Candidate source URLs decoded from the resolved id string; null means no target, which stops
	 * the Reconnector loop and sets a distinct watchdog reason.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Index into liveMediaStreamURL of the URL in use; every callback that reads a URL reads it at
	 * this index under lock.
	 */
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;
	/**
	 * Handshake callback stored on each new NetConnection by the Reconnector; openSession passes a
	 * fresh instance to connect as well.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * One idle handler shared across reconnects; HandshakeResult attaches it to the current
	 * netConnection.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Timecode offset parsed from the remote publish status, reset to 0 by resetStream and by each
	 * publish status that lacks the offset.
	 */
	protected long streamTimecodeOffset = 0l;
	/**
	 * True after a publish notification has gone out, so the next publish first sends a matching
	 * unpublish.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	/**
	 * When true, StreamCreateResult sends an extra subscribe call before requesting playback.
	 */
	protected boolean callFCSubscribe = false;
	/**
	 * When true, the default application instance name is left out of the connect application
	 * path.
	 */
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Log prefix rebuilt from the application, instance and stream name of the current URL each
	 * time the index changes.
	 */
	protected String contextStr = FileChunk.copyValueOf(23 * 3, "");
	
	/**
	 * Fixes mediaCasterType to 1 for this caster kind before any init call.
	 */
	public LiveMediaStreamReceiver()
    {
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 63 * 19));
    }
    
	/**
	 * Reads the optional settings, creates and opens the local stream, announces it as published,
	 * then starts connecting to the source.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
		
		WMSProperties props = this.getProperties();
		if (props != null)
		{
			// Each property read passes the current field as the default, so a missing key keeps
			// the value set at construction.
			streamTimeout = props.getPropertyInt(FileChunk.copyValueOf(90 + 98, ""), streamTimeout);
			setStreamType = props.getPropertyStr(Base64.valueOf("", 726 / 170), setStreamType);
			
			// The second read below uses this result as its default, so the key read second wins
			// when both are present.
			callFCSubscribe = props.getPropertyBoolean(FileChunk.copyValueOf(545 / 119, ""),callFCSubscribe);
			callFCSubscribe = props.getPropertyBoolean(FileChunk.copyValueOf(39 - -37, ""),callFCSubscribe);
			removeDefaultAppInstance = props.getPropertyBoolean(Base64.valueOf("", 83 + 29),removeDefaultAppInstance);
		}
		
		// Takes the next free index from the stream map and creates a clientless stream of the
		// configured type there, with no client behind it.
		MediaStreamMap vhost = appInstance.getStreams();
		int streamIndex = vhost.getNextStreamIndex();
		IMediaStream stream = vhost.getStreamClientless(streamIndex, mediaCasterDef.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.valueOf("", 46 - 40), "", 200, null);
		
		// The stream is marked open but neither playing nor recording, and keeps whatever append
		// flag it came with.
		boolean record = false;
		boolean append = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		
		// Wires the configured packetizer and repeater into the stream before it is stored with
		// setStream.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.copyValueOf(47 * 5, "") + streamName + FileChunk.copyValueOf(63 * 39, "") + stream.getName());	
		
		// The comparison is done on a lower-cased copy, so the four prefix checks ignore case; a
		// match only logs a warning and setup goes on.
		String streamNameLower = streamName.toLowerCase();
		if (streamNameLower.startsWith(Base64.valueOf("", 878 / 184)) || 
				streamNameLower.startsWith(Base64.valueOf("", 17 * 53)) || 
				streamNameLower.startsWith(Base64.valueOf("", 8 - -54)) || 
				streamNameLower.startsWith(FileChunk.copyValueOf(15 + 104, "")))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.copyValueOf(827 / 191, "") + streamName + Base64.valueOf("", -29 - 11));
		}

 		// The publish notice is sent before connect, so listeners see the stream before any remote
 		// data arrives.
 		stream.notifyActionPublish(streamName, record, append);

 		// reload to resolve any aliases
 		connect(MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName)).getName());
	}
	
	/**
	 * Moves the next reconnect start to the URL after the current one, wrapping around; with 3
	 * URLs and index 2 it gives (2+1)%3 = 0.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves aliases, decodes the URL list, and on success enables reconnects from the first URL
	 * and starts the Reconnector; returns false and disables reconnects when nothing decodes.
	 */
	public boolean connect(String idString) 
	{
		boolean success = false;
		
		// Alias resolution happens outside lock, and only the decoded result is stored under it.
		String resolvedIdStr =((ApplicationInstance) appInstance).internalResolveStreamAlias(idString, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resolvedIdStr);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 25 * 37) + resolvedIdStr + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				success = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.valueOf("", 17 + 95));
				tryConnect = false;
			}
		}

		return success;
	}
	
	/**
	 * Re-decodes the URL list from this caster's id, using the same alias path as connect, without
	 * touching tryConnect or starting a reconnect.
	 */
	public void resolveURL()
	{
		String streamName = mediaCasterDef.idStringToName(mediaCasterId);
		streamName = MediaCasterItem.parseIdString(streamName).getName();
		
		String resolvedIdStr =((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resolvedIdStr);
		}
	}
	
	/**
	 * Check-and-set under lockReconnector lets at most one Reconnector be scheduled at a time; the
	 * task is handed to the vhost thread pool after the lock is released.
	 */
	private final void startReconnector()
	{
		boolean start = false;
		
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				start= true;
			}
		}
		
		if (start)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Background task that keeps trying URLs in turn until a session opens or reconnecting is no
	 * longer wanted; it must clear isReconnectorRunning on every exit, or startReconnector would
	 * never schedule another.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		
		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Builds a fresh NetConnection per run, then loops: wait, try the current URL, and move to
		 * the next URL on failure.
		 */
		public void run()
		{
			try
			{
				// Closes and reopens the local stream and clears timecode and sequence state, so
				// data from the new connection starts clean.
				resetStream();
				
				IApplicationInstance applicationInstance = getAppInstance();
				
				IMediaStream stream = getStream();
				
				// A new NetConnection with a new vhost id is made for every reconnect run; the
				// handshake result and target stream tie it back to this receiver.
				netConnection = new NetConnection(applicationInstance, applicationInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
	
				synchronized(lock)
				{
					// The modulo guards a start index set from outside that is past the end of the
					// list; for example, start 5 with 3 URLs gives index 2.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;
					
					String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = application + "" + appInstance + "" + streamName;
				}
				
				while (true)
				{
					long now = System.currentTimeMillis();
					
					// don't reconnect too fast
					int repeaterReconnectDelay = Math.max(getReconnectDelay(now), 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 55 * 3) + repeaterReconnectDelay);
					// The delay from getReconnectDelay is raised to at least 100 ms, so even a
					// zero delay waits 100 ms between attempts.
					if (repeaterReconnectDelay > 0)
						Thread.sleep(repeaterReconnectDelay);
					
					// While the watchdog is running the loop sleeps again without attempting, and
					// checks again on the next pass.
					synchronized (lockReconnector)
					{
						if (isReconnectorWatchdog)
							continue;
					}
	
					// The validity check is taken before lock is held, then used inside the locked
					// block together with the URL list and tryConnect.
					boolean validateMediaCaster = getMediaCasterStreamItem().isValid();
	
					now = System.currentTimeMillis();
					setConnectLastAttempt(now);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// All three conditions must hold to attempt; disconnect clears the list
						// and tryConnect, so a disconnect ends this loop on its next pass.
						if (liveMediaStreamURL != null && tryConnect && validateMediaCaster)
						{
							((ApplicationInstance)applicationInstance).notifyMediaCasterConnectStart(owner);
							// openSession returns null on any connect failure, which counts as a
							// failed attempt here.
							IoSession session = openSession();
							if (session != null)
							{
								setConnectLastSuccess(now);
								addSession(session);
								synchronized(lockReconnector)
								{
									// The flag is cleared before the success notification and the
									// break, so a later session loss can start a new Reconnector.
									isReconnectorRunning = false;
								}
								
								((ApplicationInstance)applicationInstance).notifyMediaCasterConnectSuccess(owner);
								break;
							}
							else
							{
								((ApplicationInstance)applicationInstance).notifyMediaCasterConnectFailure(owner);
							}
							// Advances round-robin; with 2 URLs the index goes 0, 1, 0, and so on,
							// retrying without limit while the conditions hold.
							++liveMediaStreamURLIndex;
							liveMediaStreamURLIndex %= liveMediaStreamURL.length;
							
							String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
							contextStr = application + "" + appInstance + "" + streamName;
						}
						else
						{
							// Leaves without connecting and clears the running flag, so a later
							// connect can start a new Reconnector.
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
					}
				}
			}
			catch(Exception e)
			{
				// An exception, including an interrupted sleep, ends this run and clears the
				// running flag; it does not start another reconnect.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", 444 / 101) + e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	
	/**
	 * Connects the current netConnection to the host and port at the current index, with the
	 * configured connection timeout, and returns its session.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.copyValueOf(49 - 19, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		if (liveMediaStreamURL == null)
			return null;
		
		// The timeout is read from the caster definition before lock is taken; host and port are
		// read under lock with the index.
		int connectTimeout = getMediaCasterDef().getConnectionTimeout();
		IoSession session = null;
		String domain = null;
		int port = -1;
		try
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				// The connect runs while lock is held, so other locked methods on this receiver
				// wait until it returns or throws.
				netConnection.connect(domain, port, connectTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.valueOf("", 3 - -18) + domain + "" + port + Base64.valueOf("", 46 + 13) + e.toString());
		}
		
		return session;
    }
    
    /**
     * Drops the current session and restarts reconnects from the given URL index, which forceReset
     * and the watchdog pass in.
     */
    public void resetConnection(int newTryConnectStart)
    {
    	synchronized(lock)
		{
	    	this.tryConnectStart = newTryConnectStart;
	    	
	    	// The session is removed from the tracked sessions before it is closed.
	    	IoSession session = getLastSession();
	    	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(13 * 39, "") + session);
	    	if (session != null)
	    	{
				removeSession(session);
				session.close();
	    	}
	    	
	    	// Timecodes are reset and an unpublish is sent, so players know the stream stopped
	    	// before the new connection publishes again.
	    	resetStreamTimecodes();
			getAppInstance().getStreams().notifyPlayUnpublish(getStream());
	    	if (tryConnect)
	    	{
	    		startReconnector();
	    	}
		}
    }
    
    /**
     * Restarts the connection from the first URL in the list.
     */
    @Override
    public void forceReset()
    {
		resetConnection(0);
    }
    
    /**
     * Resets timecodes only when the stream supports timecode control; any other stream kind just
     * logs a warning.
     */
    public void resetStreamTimecodes()
    {
    	IMediaStream stream = getStream();
    	if (stream != null)
    	{
    		if (stream instanceof IMediaStreamTimecodeControl)
    		{
    			WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", -16 - -2));
    			((IMediaStreamTimecodeControl)stream).resetTimecodes();
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.copyValueOf(626 / 93, ""));
    		}
    	}
    }

    /**
     * Clears the per-connection state and reopens the local stream; the Reconnector calls this at
     * the start of every run.
     */
    public void resetStream()
    {
		IMediaStream stream = getStream();
		
		// A missing time of -1 and last sequence of -1 mean nothing has been seen yet, which is
		// what the watchdog's stall detection starts from.
		streamTimecodeOffset = 0l;
		notifyUnpublish = false;
		streamMissingTime = -1l;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		if (stream != null)
		{
			// Close and reopen happen under the stream's own monitor, so other code synchronizing
			// on the stream does not see it between the two steps.
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.copyValueOf(338 / 55, "") + stream.getName());
			}
		}
    }
    
	/**
	 * Stops for good: clears the URL list and tryConnect first, so neither the Reconnector nor
	 * sessionClosed starts a new attempt, then closes the session and the stream.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
	    	IoSession session = getLastSession();
	    	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(1132 / 232, "") + session);
			liveMediaStreamURL = null;
			tryConnect = false;
	    	if (session != null)
	    	{
				removeSession(session);
				session.close();
	    	}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap vhost = getAppInstance().getStreams();
				int streamIndex = getStream().getSrc();
				
				// The close, publish, stop and unpublish calls run in order inside one try; if one
				// fails, the rest are skipped, but the stream is still removed below.
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(23 * 57, "") + e.toString());							
				}
				// The stream is removed by the source index read before closing, and the field is
				// set to null, so later getStream calls return null.
				vhost.removeStream(streamIndex);
				setStream(null);
			}
		}
	}
	
	/************** RequestPlay **************/

	public void registerPlayer(IMediaStreamPlay stream)
	{
	
	}
	
	public void unregisterPlayer(IMediaStreamPlay stream)
	{
		
	}

	/**************  NetworkConnection  **************/
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 1142 / 233));
	}
	
	/**
	 * Restarts reconnects only when the closed session is the current one and reconnects are still
	 * wanted, so closing an older session does nothing.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 61 * 5));

		synchronized(lock)
		{
			// The check is made before removeSession, while the closed session is still tracked.
			boolean forceRestart = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(31 - 12, "") + forceRestart + FileChunk.copyValueOf(18 + 92, "") + tryConnect);
			
			if (forceRestart && tryConnect)
			{
				startReconnector();
			}
		}
	}

	/**
	 * Both immediate and deferred shutdown do the same full disconnect.
	 */
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(5 * 47, "") + liveMediaStreamURL);
		disconnect();
	}

	
	/**
	 * Runs once the handshake finishes: builds the connect properties from the current URL and
	 * sends connect, with ConnectResult handling the reply.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
	
		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
	
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			AMFDataObj props = new AMFDataObj();
	
			// The idle handler is attached here, so idle pings and session open and close
			// callbacks begin only after a handshake.
			netConnection.setIdleHandler(idleHandler);
			
			String app = null;
			String url = null;
			
			String appInstance = "";
			
			String queryStr = "";
			
			synchronized(lock)
			{
				app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced by a default name before the application path
				// is built.
				if (appInstance.length() == 0)
					appInstance = Base64.valueOf("", 73 + 2);
				
				// The instance is appended unless removeDefaultAppInstance is set and the instance
				// equals the default name, in which case the path holds just the application.
				if (!removeDefaultAppInstance || !Base64.valueOf("", 1566 / 230).equals(appInstance))
					app += "" + appInstance;
	
				// The repeater query string comes from the application instance, not from the URL,
				// and is appended only when it is not empty after trimming.
				queryStr = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
	
				if (queryStr != null)
				{
					queryStr = queryStr.trim();
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if (queryStr.length() > 0)
						app += "" + queryStr;
				}
				
				// The full URL is built from domain, port and application path while lock is held,
				// so all parts come from the same URL index.
				url = Base64.valueOf("", 27 * 11) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + app;
			}
	
			// Fixed connect fields are sent alongside the application and URL; their values are
			// constants here and do not change between connections.
			props.put(FileChunk.copyValueOf(65 + 4, ""), new AMFDataItem(app));
			props.put(Base64.valueOf("", 43 * 33), new AMFDataItem(FileChunk.copyValueOf(9 - -39, "")));
			props.put(FileChunk.copyValueOf(145 / 33, ""), new AMFDataItem(Base64.valueOf("", 56 + 19)));
			props.put(Base64.valueOf("", 20 + 112), new AMFDataItem(url));
			props.put(FileChunk.copyValueOf(-9 - -16, ""), new AMFDataItem(false));
			props.put(FileChunk.copyValueOf(-46 - -20, ""), new AMFDataItem(3191.0));
			props.put(Base64.valueOf("", -32 - 59), new AMFDataItem(252.0));
			props.put(Base64.valueOf("", 783 / 147), new AMFDataItem());
			props.put(Base64.valueOf("", 24 + 79), new AMFDataItem(4096.0));
			props.put(FileChunk.copyValueOf(22 + 9, ""), new AMFDataItem(1));
	
			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(47 - -28, "") + contextStr + Base64.valueOf("", 33 * 47) + app);
			}
	
			// The reply to this connect call goes to a new ConnectResult bound to this receiver.
			conn.callConnect(new ConnectResult(owner), props);
			
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.copyValueOf(84 + 63, ""));
		}
	}
	
	/**
	 * Handles the connect reply; it either moves on to stream creation or closes the session so
	 * the reconnect path tries the next URL.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		
		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
	
		/**
		 * The reply's properties sit at parameter 3; a missing object counts as a failed connect.
		 */
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			AMFDataObj props = getParamObj(params, 3);
			if (props != null)
			{
				int clientId = 0;
				int capabilities = 0;
				// The capability number arrives as an AMF Double and is cut to int; it stays 0
				// when the key is absent.
				if (props.containsKey(FileChunk.copyValueOf(908 / 142, "")))
					capabilities = ((Double) props.get(FileChunk.copyValueOf(40 - -5, "")).getValue()).intValue();
	
				netConnection.setLiveRepeaterCapabilities(capabilities);
	
				props.getString(FileChunk.copyValueOf(47 - 16, ""));
				String code = props.getString(FileChunk.copyValueOf(71 - 28, ""));
	
				if (MediaCaster.debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 15 + 11) + contextStr + Base64.valueOf("", 51 - 19) + code);
				}
				
				// Only the success code continues the chain; any other code makes the next
				// reconnect start at the following URL.
				if (code.equals(Base64.valueOf("", 5 - -56)))
				{
					// A token, if present, is decrypted with TEA using an application property as
					// the key; a missing key or failed decryption only logs a warning and the
					// chain goes on.
					String securityToken = props.getString(FileChunk.copyValueOf(318 / 88, ""));
					if (securityToken != null)
					{
						String encryptionKey = LiveMediaStreamReceiver.this.appInstance.getProperties().getPropertyStr(FileChunk.copyValueOf(102 + 51, ""));
						if (encryptionKey == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.copyValueOf(36 + 78, ""));
						}
						else
						{
							String decodedToken = null;
							try
							{
								// Any decryption exception is dropped and leaves decodedToken
								// null, which the next check reports.
								decodedToken = TEA.decrypt(securityToken, encryptionKey);
							}
							catch (Exception e)
							{}
							
							if (decodedToken == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.copyValueOf(1261 / 234, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 1415 / 232));
								conn.call(FileChunk.copyValueOf(237 / 68, ""), null, new AMFDataItem(decodedToken));
							}
						}
					}
	
					// The client id from the reply is stored on the connection before the later
					// calls go out.
					clientId = props.getInt(FileChunk.copyValueOf(1323 / 197, ""));
					conn.setClientId(clientId);
					
					if (MediaCaster.debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 27 * 19) + contextStr + FileChunk.copyValueOf(450 / 88, "") + clientId);
					}
					
					// The stream type call is sent only when a stream type was set in the
					// properties.
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.copyValueOf(41 * 9, "") + setStreamType);
						conn.call(Base64.valueOf("", -12 + 64), null, new AMFDataItem(setStreamType));
					}
	
					if (MediaCaster.debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(553 / 92, "") + contextStr + Base64.valueOf("", 63 * 15) + clientId);
					}
					
					// Stream creation is requested last; StreamCreateResult finishes the chain
					// once the server replies.
					conn.call(FileChunk.copyValueOf(50 - 18, ""), new StreamCreateResult(owner));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(744 / 118, "") + code);
					// The start index is advanced before the session is closed, so the reconnect
					// started from sessionClosed begins at the next URL.
					advanceTryConnectStart();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				// Same recovery as a refused connect: advance the start URL and close the session.
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(43 * 25, ""));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}
	
	
	/**
	 * Handles the reply to stream creation: binds the remote stream to this connection, registers
	 * status handlers and asks for playback.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
	
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			// The new stream id is at parameter 3 and is used to look up or create the matching
			// stream on the connection.
			int streamId = params.getInt(3);
			IMediaStream stream = conn.getStreams().getStream(conn, streamId, true);
	
			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 176 / 44) + contextStr + Base64.valueOf("", -43 - 43) + stream);
			}
			
			// When no stream comes back, nothing else is sent, and the connection stays open
			// without playing.
			if (stream != null)
			{
				stream.setNetConnection(conn);
					
				// Status handlers are registered before play is requested, so the first status
				// replies reach them.
				stream.registerOnStatus(new StreamOnStatus(owner));
		    	stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
		    	
		    	String streamName = null;
		    	synchronized(lock)
		    	{
		    		streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
		    	}
				// The subscribe call carries the stream name from the current URL, read under
				// lock.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 51 * 37));
					conn.call(FileChunk.copyValueOf(-4 - -56, ""), null, streamName);
				}
				
				String livePacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// The packetizer and repeater are passed to the remote side only when a packetizer
				// is set.
				if (livePacketizer != null)
				{
			    	conn.call(FileChunk.copyValueOf(17 * 33, ""), stream, null, livePacketizer, liveRepeater);
				}
	        	
				if (MediaCaster.debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(776 / 137, "") + contextStr + FileChunk.copyValueOf(54 - -63, "") + streamName);
				}
				
		    	// Play is requested last, on the new stream, with the stream name from the current
		    	// URL.
		    	conn.call(Base64.valueOf("", 1 + 101), stream, null, streamName);
			}
		}
	}
	
	/**
	 * Reacts to the remote stream's status: one code starts a publish and takes a timecode offset,
	 * another ends it; every code is logged.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Replies with three or fewer parameters are ignored; the status object is parameter 3.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) 
		{
			if (3 < params.size())
			{
				AMFDataObj props = params.getObject(3);
				String code = props.getString(FileChunk.copyValueOf(56 - 32, ""));
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(30 - 6, "") + contextStr + FileChunk.copyValueOf(47 * 19, "") + code);			
				
				// A publish after an earlier publish first sends an unpublish and resets
				// timecodes, so listeners never see two publishes in a row.
				if (code.equals(FileChunk.copyValueOf(11 + 40, "")))
				{
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
		 				owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
						notifyUnpublish =  false;
					}
					
					// The offset defaults to 0 and is replaced only by a value that parses; a
					// parse error is logged and 0 is kept.
					long streamTimecodeOffset = 0l;
					if (props.containsKey(FileChunk.copyValueOf(-16 - -15, "")))
					{
						try
						{
							String timecodeOffsetStr = props.getString(Base64.valueOf("", -38 - 38));
							if (timecodeOffsetStr != null)
							{
								if (timecodeOffsetStr.endsWith(""))
								{
									timecodeOffsetStr = timecodeOffsetStr.substring(0, timecodeOffsetStr.length()-1);
								}
								streamTimecodeOffset = Long.parseLong(timecodeOffsetStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 21 + 94) + streamTimecodeOffset);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(-28 + 85, "") + e.toString());
						}
					}
					// The local offset is written to the outer field, which
					// getStreamTimecodeOffset returns.
					LiveMediaStreamReceiver.this.streamTimecodeOffset = streamTimecodeOffset;
	 				owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
					// Marks the publish as sent, so a later publish or stop sends the matching
					// unpublish.
					notifyUnpublish = true;
				}
				// The stop code resets timecodes and sends an unpublish whether or not a publish
				// was sent.
				if (code.equals(Base64.valueOf("", 1322 / 221)))
				{
					resetStreamTimecodes();
	 				owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
					notifyUnpublish = false;
				}
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 439 / 86) + code);
			}
		}
	}
	
	
	/**
	 * Play status replies are only logged when debug logging is on; they change no state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) 
		{
			// The status object is read from parameter 1.
			AMFDataObj props = params.getObject(1);
			String code = props.getString(Base64.valueOf("", 927 / 222));
	
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 1166 / 199) + contextStr + FileChunk.copyValueOf(85 - 72, "") + code);				
		}
	}

	/**
	 * Offset last set by a publish status, by resetStream, or by setStreamTimecodeOffset.
	 */
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	/**
	 * Reads the field under lock, so the caller gets the connection that is current at that
	 * moment.
	 */
	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.copyValueOf(776 / 119, ""));	
		NetConnection conn = null;
		synchronized(lock)
		{
			conn = netConnection;
		}
		return conn;
	}	

	
	/**
	 * Pings the connection after 10 s without validation and passes session open and close events
	 * to this receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;
		/**
		 * These public fields are not read or written by the code here.
		 */
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		/**
		 * On the first idle call it only stamps the validate time; on later calls it pings when no
		 * ping is pending and more than maxIdleTime ms have passed.
		 */
		public void onIdle(INetConnection conn, IoSession session)
		{
	
			long now = System.currentTimeMillis();
	
			
			long lastValidateTime = conn.getLastValidateTime();
			// Fixed at 10000 ms; with the last validation at t=0, an idle call at t=10001 sends a
			// ping and one at t=9000 does not.
			long maxIdleTime = 10000;
	
			if (lastValidateTime == 0)
			{
				conn.setLastValidateTime(now);
			}
			else if (!conn.isValidatingConnection() && (maxIdleTime > 0 && now - lastValidateTime > maxIdleTime))
			{
				if (MediaCaster.debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 57 * 13) + contextStr + FileChunk.copyValueOf(11 * 9, ""));
				}
				// The validating flag blocks more pings until PingResult clears it, and the
				// validate time is stamped just before the ping is sent.
				conn.setValidatingConnection(true);
				now = System.currentTimeMillis();
				conn.setLastValidateTime(now);
				conn.ping(new PingResult(conn, now));
			} 
	
		}
	
		/**
		 * Both session callbacks forward to the receiver, so sessionClosed can restart reconnects.
		 */
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			LiveMediaStreamReceiver.this.sessionOpened(session);
		}
	
		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			LiveMediaStreamReceiver.this.sessionClosed(session);
		}
	}

	/**
	 * Judges a ping reply; a failed ping can still count as alive if the connection shows other
	 * signs of activity since the ping was sent.
	 */
	class PingResult implements INetConnectionPingResult
	{
	    /**
	     * The validate time and the write counters are captured when the ping is sent, so onResult
	     * can compare against them.
	     */
	    private long pingValidateTime = 0;
	    private long writtenBytesAtPing = 0;
	    private long firstWriteIdAtPing = -1;
	    
	    /**
	     * With no session the captured counters stay 0 and -1, which makes the byte comparison
	     * below unable to save a failed ping.
	     */
	    public PingResult(INetConnection conn, long pingValidateTime)
	    {
	        this.pingValidateTime = pingValidateTime;
	        
	        IoSession session = ((NetConnection)conn).getSession();
	        if (session != null)
	        {
	            writtenBytesAtPing = session.getWrittenBytes();
	            firstWriteIdAtPing = session.getFirstWriteRequestId();
	        }
	    }
		/**
		 * Turns a failed ping into success when written bytes changed since the ping, or when the
		 * validate time moved on since the ping; otherwise the connection is reset from the first
		 * URL.
		 */
		public void onResult(INetConnection conn, long pingId, int op, boolean success)
		{
			IoSession session = ((NetConnection)conn).getSession();    
			
	        long writtenBytes = 0;
	        long firstWriteId = -1;
	        // Write id saved after the previous ping result, compared with the session's current
	        // first write id.
	        long lastPingWriteId = ((NetConnection)conn).getLastPingWriteId();
	        
	        if (session != null)
	        {
	                writtenBytes = session.getWrittenBytes();
	                firstWriteId = session.getFirstWriteRequestId();
	        }
	        
	        if (MediaCaster.debugLog)
	        {
	                WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 63 * 51) + contextStr + FileChunk.copyValueOf(725 / 230, "") + success);
	        }
	        
	        // The checks below run only for a failed ping and only when there is no saved write id
	        // or the saved id differs from the current first write id.
	        if (!success)
	        {
	                if (lastPingWriteId == -1 || lastPingWriteId != firstWriteId)
	                {
	                        // Both counts must be positive and different; for example, 5000 bytes
	                        // at ping and 5400 now count as alive.
	                        if (writtenBytesAtPing > 0 && writtenBytes > 0 && writtenBytesAtPing != writtenBytes)
	                        {
	                                WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 852 / 156) + conn.getClientId() + FileChunk.copyValueOf(347 / 87, "") + writtenBytesAtPing + "" + writtenBytes);
	                                success = true;
	                        }
	                        // A validate time that changed since this ping means another
	                        // validation has happened in the meantime, so this failure is not
	                        // acted on.
	                        if (pingValidateTime != conn.getLastValidateTime())
	                        {
	                                WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.copyValueOf(1250 / 189, "") + conn.getClientId() + FileChunk.copyValueOf(-36 - 19, "") + pingValidateTime + "" + conn.getLastValidateTime());
	                                success = true;
	                        }
	                }
	        }
	
	        ((NetConnection)conn).setLastPingWriteId(firstWriteId);
	        
	        // The current first write id was stored just above, so the next ping result compares
	        // against it.
	        if (!success)
	        {
	                WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.copyValueOf(1077 / 206, ""));
	                // A dead connection restarts from the first URL, dropping the session and
	                // sending an unpublish.
	                resetConnection(0);
	        }
	        else
	        {
	                WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 188 / 32));
	                // Clearing the flag and stamping the time lets IdleHandler schedule the next
	                // ping after another maxIdleTime.
	                conn.setValidatingConnection(false);
	                conn.setLastValidateTime(System.currentTimeMillis());
	        }
		}
	}
	
	/**
	 * Read without lock, unlike the locked reads elsewhere.
	 */
	public boolean isTryConnect() 
	{
		return tryConnect;
	}
	
	/**
	 * Set without lock; this changes whether sessionClosed, resetConnection and the Reconnector go
	 * on reconnecting.
	 */
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}
	

	public int getTryConnectStart() {
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart) {
		this.tryConnectStart = tryConnectStart;
	}

	/**
	 * Read under lockReconnector, matching how the flag is written.
	 */
	public boolean isReconnectorRunning() {
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex() 
	{
		return liveMediaStreamURLIndex;
	}

	/**
	 * Set without lock and without a range check; the Reconnector wraps its start index with
	 * modulo, but the callbacks index the URL list directly.
	 */
	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) 
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType() 
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType) 
	{
		this.setStreamType = setStreamType;
	}	
	
	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}
	
	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	/**
	 * Returns -2 when there is no connection, which sets it apart from the 0 and real times a
	 * connection reports.
	 */
	public long getNetConnectionLastValidateTime()
	{
		// The field is copied to a local, so the null check and the call act on the same object
		// even if another thread changes the field.
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		return -2;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		return -2;
	}	

	
	/************** NetworkConnectionInterface **************/

	@Override
	public boolean doWatchdog()
	{
		
		// Skips the watchdog while a reconnect is in progress; otherwise it sets the flag that
		// makes the Reconnector hold off.
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
		boolean success = false;
		
		try
		{
			success = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", -23 - 55) + e.toString());
		}
		
		// The flag is cleared even when doWatchdogInternal throws, because the exception is caught
		// above.
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return success;
	}
	
	/**
	 * Records I/O counters, then checks whether stream data is still arriving and resets the
	 * connection after a stall longer than streamTimeout; it returns false on every path.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			// Adds the connection's I/O counters to the application counter; a failure here is
			// logged and the stream check goes on.
			synchronized(lock)
			{
				if (getStream() != null && netConnection != null)
				{
	            	IApplicationInstance appInstance = getAppInstance();
	            	if (appInstance != null)
	            	{
			        	IOPerformanceCounter perfCounter = appInstance.getIOPerformanceCounter();
			        	netConnection.addIOPerformance(perfCounter);
	            	}
				}
			}
		}
		catch(Exception e1)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.valueOf("", 626 / 97) + e1.toString());
		}
    	
		
		// An invalid caster stops the check early, before the timeout reason or last-check time
		// are recorded.
		if (!validateMediaCaster())
			return false;
		
		boolean doReset = false;
    	int timeoutReason;
		long now = System.currentTimeMillis();
		// A timeout of zero or less turns off stall detection and records reason 1.
		if (streamTimeout <= 0)
    	{
    		timeoutReason = 1;
    	}
    	else
    	{
        	boolean streamMissing = false;
        	synchronized(lock)
        	{   		
        	    	// Reasons 3, 2 and 4 mark no URL list, no session and no stream; in those
        	    	// cases there is no stall check and no reset.
        	    	if (liveMediaStreamURL == null)
        	    	{
        	    		timeoutReason = 3;
        	    	}
        	    	else if (getLastSession() == null)
        	    	{
        	    		timeoutReason = 2;
        	    	}
        	    	else
        	    	{
        	    		IMediaStream stream = getStream();
        	    		if (stream == null)
        	    		{
        	    			timeoutReason = 4;
         	    		}
        	    		else
        	    		{
        	    			// A stream is present; this becomes 101 below if no new data is seen.
        	    			timeoutReason = 100;
     	    			
     	    			
        	    			// A repeater stream is checked through its packetizer's last sequence;
        	    			// any other stream is checked through its last play packet sequence.
        	    			if (stream.getLiveStreamRepeater() != null)
        	    			{
	        	    			String livePacketizerExt = stream.getLiveStreamPacketizer();
	        	    			
	        	    			if (livePacketizerExt != null)
	        	    			{
		        	    			String streamName = stream.getName();
		        	    			if (streamName != null)
		        	    			{
		        	    				streamName = MediaCasterItem.parseIdString(streamName).getName();
		        	    				// A name holding the marker is decoded to its real stream
		        	    				// name, and the original is kept when decoding gives null.
		        	    				if (streamName.indexOf(Base64.valueOf("", 851 / 143)) >= 0)
		        	    				{
		        	    					String actualStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
		        	    					if (actualStreamName != null)
		        	    						streamName = actualStreamName;
		        	    				}
		        	    	        	// The packetizer is looked up without being created, so a
		        	    	        	// missing one counts as a stall instead of being started
		        	    	        	// here.
		        	    	        	ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, livePacketizerExt, false);
					        	        if (liveStreamPacketizer == null)
					        	        {
					        	        	streamMissing = true;
					        	        }
					        	        else
					        	        {
					        	        	// An unchanged sequence since the last check means no
					        	        	// new data; a changed one is stored for the next
					        	        	// comparison.
					        	        	long streamSeq = liveStreamPacketizer.getRepeaterLastSeqence();
					        	        	if (streamSeq != streamLastSeq)
							        	    {
					        	        		streamLastSeq = streamSeq;
					        	        	}
							        	    else
							        	    {
							        	    	streamMissing = true;
							        	    }
					        	        }
		        	    			}
	        	    			}
        	    			}
        	    			else
        	    			{
				        		// An empty packet list counts as a stall.
				        		List<AMFPacket> playPackets = stream.getPlayPackets();
				        		if(playPackets.size() == 0)
				        		{
				        			streamMissing = true;
				        		}
				        		else
				        		{
				        			// The last packet's sequence is compared with the one stored
				        			// at the previous check.
				        			long streamSeq = playPackets.get(playPackets.size()-1).getSeq();
				        			if (streamSeq != streamLastSeq)
				        			{
				        				streamLastSeq = streamSeq;
				        			}
				        			else
				        			{
				        				streamMissing = true;
				        			}
				        		}
        	    			}
        	    			
				            // A stall is timed from the first check that sees it; a check that
				            // sees data clears the timer.
				            if (streamMissing)
				        	{
				            	timeoutReason = 101;
				            	
				        		// With streamTimeout 12000 and the first stalled check at t=1000,
				        		// a check at t=14000 finds 13000 > 12000 and resets.
				        		if (streamMissingTime == -1)
				        			streamMissingTime = now;
				        		else if (now - streamMissingTime > streamTimeout)
				        			doReset = true;
				        	}
				        	else
				        	{
				        		streamMissingTime = -1;
				        	}
				            
				            // On reset the stream is marked not running; data seen again marks it
				            // running.
				            if (doReset)
				            {
				            	setStreamRunning(false);
				            
		    	            	// The connection is reset only when the list has URLs and
		    	            	// resetMediaCaster agrees.
		    	            	if (liveMediaStreamURL.length > 0)
		    	            	{
									if (resetMediaCaster())
			    					{
					                	setStreamTimeoutLastReset(now);
							            
					                	// The next reconnect starts one past the current URL; with
					                	// 2 URLs and index 1 it gives (1+1)%2 = 0.
					                	int newTryconnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
										
							        	WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.copyValueOf(19 * 7, ""));
							        	
						            	resetConnection(newTryconnectStart);
			    					}
		    	            	}
				            }
				            else if (!streamMissing)
				            {
				            	setStreamRunning(true);
				            }
        	    		}
        	    	}
        	}
    	}
		// Reason and time are recorded on every path that gets past the validity check.
		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(now);
    	
		// False is returned even after a reset.
		return false;
	}
}
