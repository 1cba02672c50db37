/*
 * Per-virtual-host registry for RTSP and RTP. It holds the session list, the configured
 * depacketizer list, packetizer lookups by codec or transport id, the set of bound socket
 * addresses, tunneling sessions, and announced streams waiting for SETUP. All maps and the address
 * set are guarded by one lock object, and shutting down sessions and streams is done after that
 * lock is released. Each doWatchdog run expires closed tunnels and stale cached streams; shutdown
 * tears down every session and tunnel and drops the cache.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The RTSP/RTP state of a virtual host: sessions, depacketizers and packetizers of the RTP
 * configuration, UDP ports and socket addresses in use, HTTP tunneling sessions and announced
 * streams waiting for their SETUP.
 */
public class RTPContext
{
	/**
	 * Milliseconds a closed tunneling session is kept before doWatchdog shuts it down.
	 */
	public static final long TUNNELINGSESSION_EXPIRE = 30000;
	/**
	 * Milliseconds an announced stream waits for its SETUP before doWatchdog shuts it down.
	 */
	public static final long CACHEDSTREAM_EXPIRE = 60000;

	private IVHost vhost = null;
	private RTPSessions sessions = new RTPSessions();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private Map<Integer, RTPPacketizerItem> audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
	private Map<String, RTSPTunnelingSession> tunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	private Map<String, CachedStream> cachedStreams = new HashMap<String, CachedStream>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	/**
	 * Taken from UDPPortManager.getInstance() rather than built per context; port pairs are
	 * acquired and released through it.
	 */
	private UDPPortManager udpPortManager = UDPPortManager.getInstance();
	/**
	 * Guards the packetizer maps, tunneling sessions, cached streams and socket addresses; getLock
	 * hands it out.
	 */
	private Object lock = new Object();

	/**
	 * Entry of cachedStreams: the stream plus the time it was cached, which doWatchdog measures
	 * age from.
	 */
	class CachedStream
	{
		RTPStream rtpStream = null;
		long cacheTime = 0;

		CachedStream(RTPStream rtpStream)
		{
			this.rtpStream = rtpStream;
			this.cacheTime = System.currentTimeMillis();
		}
	}

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
		WMSLoggerFactory.getLogger(RTPContext.class).debug("RTPContext.init: "+(vhost == null ? "" : vhost.getName()));
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public Object getLock()
	{
		return lock;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		// Needs a non-null vhost here, unlike init, which accepts a null vhost.
		return vhost.getUDPTransportManager();
	}

	/**
	 * Marks a socket address as bound; false when it already is.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// The set makes this a test-and-set: two callers marking the same address get true
			// once and false once.
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Returns false when the address was not marked.
			return socketAddresses.remove(socketAddress);
		}
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquirePortPair();
	}

	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquirePortPair(port);
	}

	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releasePortPair(port);
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * Name of the first depacketizer of the configuration that can handle the track.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		// Builds a throwaway depacketizer for each item in configuration order, without
		// application properties, and asks it whether it can handle the track. Items that fail to
		// build are skipped, and the first that accepts wins.
		for (RTPDePacketizerItem item : dePacketizerList.getDePacketizerItems())
		{
			IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(this, item, null);
			if (depacketizer != null && depacketizer.canHandle(track))
				return item.getName();
		}
		return null;
	}

	public void addAudioPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		synchronized(lock)
		{
			audioPacketizers.put(codecId, item);
		}
	}

	public void addVideoPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		synchronized(lock)
		{
			videoPacketizers.put(codecId, item);
		}
	}

	public void addStreamPacketizerItem(int transportId, RTPPacketizerItem item)
	{
		synchronized(lock)
		{
			streamPacketizers.put(transportId, item);
		}
	}

	/**
	 * The lookup ignores appInstance and returns the item registered for codecId, or null. A later
	 * add with the same id replaces the earlier item.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		synchronized(lock)
		{
			return audioPacketizers.get(codecId);
		}
	}

	/**
	 * Same rules as getAudioPacketizerItem, for video codec ids.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		synchronized(lock)
		{
			return videoPacketizers.get(codecId);
		}
	}

	/**
	 * Same rules, keyed by transport id.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int transportId)
	{
		synchronized(lock)
		{
			return streamPacketizers.get(transportId);
		}
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		synchronized(lock)
		{
			// A null id returns null without touching the map.
			return sessionId == null ? null : tunnelingSessions.get(sessionId);
		}
	}

	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession tunnelingSession)
	{
		synchronized(lock)
		{
			// Replaces any session already stored under the same id.
			tunnelingSessions.put(sessionId, tunnelingSession);
		}
	}

	/**
	 * Keeps an announced stream (by its stream id, the URL id) until its SETUP request comes in on another connection.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		if (rtpStream == null || rtpStream.getStreamId() == null)
			return;
		synchronized(lock)
		{
			// A second announce with the same stream id replaces the first entry and restarts its
			// expiry; the replaced stream is not shut down here.
			cachedStreams.put(rtpStream.getStreamId(), new CachedStream(rtpStream));
		}
	}

	public RTPStream uncacheRTPStream(String urlId)
	{
		synchronized(lock)
		{
			// Removing on lookup means each cached stream is handed to one SETUP only; null when
			// the id is absent or already expired.
			CachedStream cachedStream = cachedStreams.remove(urlId);
			return cachedStream == null ? null : cachedStream.rtpStream;
		}
	}

	public void shutdownRTPSession(RTPSession rtpSession)
	{
		if (rtpSession == null)
			return;
		// Removed from the list before notification and shutdown, so lookups made during shutdown
		// no longer find it.
		sessions.removeSession(rtpSession.getSessionId());
		sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
		rtpSession.shutdown(new RTPRequestStatus());
	}

	/**
	 * Drops tunneling sessions closed for longer than TUNNELINGSESSION_EXPIRE and announced streams
	 * whose SETUP has not come within CACHEDSTREAM_EXPIRE.
	 */
	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		List<RTSPTunnelingSession> expiredSessions = new ArrayList<RTSPTunnelingSession>();
		List<RTPStream> expiredStreams = new ArrayList<RTPStream>();
		synchronized(lock)
		{
			Iterator<RTSPTunnelingSession> itSessions = tunnelingSessions.values().iterator();
			while (itSessions.hasNext())
			{
				RTSPTunnelingSession tunnelingSession = itSessions.next();
				long closeTime = tunnelingSession.getCloseTime();
				// Only closed sessions age; a closeTime of 0 or less means the session is still
				// open. For example, a session closed at 1000 is expired when checked at 31001 but
				// kept when checked at 31000.
				if (closeTime > 0 && now - closeTime > TUNNELINGSESSION_EXPIRE)
				{
					itSessions.remove();
					expiredSessions.add(tunnelingSession);
				}
			}

			Iterator<CachedStream> itStreams = cachedStreams.values().iterator();
			while (itStreams.hasNext())
			{
				CachedStream cachedStream = itStreams.next();
				// Expires on age alone; for example, a stream cached at 0 is still kept at 60000
				// but expired at 60001.
				if (now - cachedStream.cacheTime > CACHEDSTREAM_EXPIRE)
				{
					itStreams.remove();
					expiredStreams.add(cachedStream.rtpStream);
				}
			}
		}

		// Teardown runs outside the lock, so slow shutdowns do not block other callers of this
		// context.
		for (RTSPTunnelingSession tunnelingSession : expiredSessions)
		{
			tunnelingSession.closeAllPOSTSessions();
			tunnelingSession.shutdown();
		}

		for (RTPStream rtpStream : expiredStreams)
		{
			// Each stream shuts down in its own try, so one failure does not stop the rest.
			try
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPContext.class).error("RTPContext.doWatchdog: "+e.toString());
			}
		}
	}

	public void shutdown()
	{
		for (RTPSession rtpSession : sessions.getSessions())
		{
			// Each session shuts down in its own try, so one failure still lets the other sessions
			// and the tunnels close.
			try
			{
				shutdownRTPSession(rtpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPContext.class).error("RTPContext.shutdown: "+e.toString());
			}
		}

		List<RTSPTunnelingSession> tunnels = null;
		synchronized(lock)
		{
			tunnels = new ArrayList<RTSPTunnelingSession>(tunnelingSessions.values());
			tunnelingSessions.clear();
			// Cached streams are dropped here without being shut down, unlike in doWatchdog.
			cachedStreams.clear();
		}
		// Tunnels shut down after the lock is released and without closeAllPOSTSessions, unlike in
		// doWatchdog.
		for (RTSPTunnelingSession tunnelingSession : tunnels)
			tunnelingSession.shutdown();
	}
}
