/*
 * Keeps one virtual host's HTTP streaming sessions in a map keyed by session id, and takes numeric
 * ids from the server-wide client id generator. It notifies registered listeners when a session is
 * created or destroyed. The session map and the listener list each have their own lock.
 * Notifications copy the listener list first, so listeners can register or unregister while a
 * notification is running. checkTimeout is the sweep: it shuts down expired sessions under each
 * session's own lock, then runs listener and module destroy hooks, then removes the session and
 * releases its id.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions;
	private IVHost vHost;
	private List<IHTTPStreamerSessionNotify> sessionNotifiers;
	
	public HTTPStreamerSessions(IVHost vHost)
	{
		this.sessions = new HashMap<String, IHTTPStreamerSession>();
		this.vHost = null;
		this.sessionNotifiers = new ArrayList<IHTTPStreamerSessionNotify>();
		
		this.vHost = vHost;
	}
	
	public void checkTimeout(long timeout)
	{
		// Works on a snapshot of the ids, so sessions can be added or removed during the sweep; an
		// id that is already gone is skipped.
		List<String> sessionIds = getSessionIds();
		
		for (String sessionId : sessionIds)
		{
			boolean removed = false;
			IHTTPStreamerSession session = getSession(sessionId);
			if (session == null)
				continue;
			boolean timedOut = false;
			// The expiry check and the shutdown happen under one hold of the session lock, so no
			// other holder of that lock can act between them.
			synchronized (session.getLock())
			{
				if (session.isTimeout(timeout))
				{
					timedOut = true;
					removed = true;
					session.shutdown();
				}
			}
			
			if (timedOut)
			{
				// Each hook catches its own exceptions, so a failing listener or module does not
				// stop the later hooks or the removal.
				try
				{
					notifySessionDestroy(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.valueOf("", 451 / 77)+e.toString());
				}
				
				IApplicationInstance appInstance = session.getAppInstance();
				if (appInstance != null)
				{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(session);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.valueOf("", -33 - -17)+e.toString());
					}

					// Type-specific hooks run in addition to the generic one. The San Jose hook is
					// chosen by protocol number 2 and then casts, so a session of another type
					// that reports 2 fails the cast and the error is only logged.
					if (session instanceof HTTPStreamerSessionCupertino)
					{
						try
						{
							appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)session);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.copyValueOf(-3 - -63,"")+e.toString());
						}
					}
					if (session instanceof HTTPStreamerSessionSmoothStreamer)
					{
						try
						{
							appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)session);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.valueOf("", 70)+e.toString());
						}
					}
					if (session.getSessionProtocol() == 2)
					{
						try
						{
							appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)session);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.copyValueOf(-13 - -19,"")+e.toString());
						}
					}
				}
				
				// Removal also returns the id to the generator.
				if (removed)
					removeSession(sessionId);
			}
		}
	}
	
	public List<String> getSessionIds()
	{
		List<String> out = new ArrayList<String>();
		synchronized (sessions)
		{
			out.addAll(sessions.keySet());
		}
		
		return out;
	}
	
	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	/**
	 * A numeric hint is offered to the generator first. A non-numeric, zero or negative hint, or a
	 * result of 0 or less, falls back to the next free id. For example, "42" tries id 42, while
	 * "abc" goes straight to getNextId.
	 */
	public String getNextSessionId(String optionalSessionId)
	{
		int sessionId = -1;
		int optSessionId = -1;
		if (optionalSessionId != null)
		{
			try
			{	
				optSessionId = Integer.parseInt(optionalSessionId);
			}
			catch (Exception e) 
			{
			}
		}
		
		RandomIdGenerator idGen = Server.getInstance().getClientIdGenerator();
		if (optSessionId > 0)
			sessionId = idGen.tryToGetId(optSessionId);
		if (sessionId <= 0)
			sessionId = idGen.getNextId();
		return sessionId+"";
	}
	
	public void releaseSessionId(String sessionId)
	{
		// Ids that are not numeric are ignored; only values of 0 and up are released.
		int iSessionId = -1;
		try
		{
			iSessionId = Integer.parseInt(sessionId);
		}
		catch (Exception e) 
		{
		}
		
		if (iSessionId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(iSessionId);
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		synchronized (sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}
	
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		synchronized (sessions)
		{
			session = sessions.remove(sessionId);
		}
		
		// The id is released even when no session was stored under it.
		releaseSessionId(sessionId);
		
		return session;
	}
	
	public IHTTPStreamerSession removeSession(IHTTPStreamerSession session)
	{
		IHTTPStreamerSession out = null;
		synchronized (sessions)
		{
			out = sessions.remove(session.getSessionId());

		}
		
		releaseSessionId(session.getSessionId());
		
		return out;
	}
	
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized (sessions)
		{
			// The vhost is set before the session becomes visible in the map; a session already
			// stored under the same id is replaced. No listeners are notified here.
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		
		return session;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IHTTPStreamerSessionNotify sessionNotifier)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.add(sessionNotifier);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify sessionNotifier)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.remove(sessionNotifier);
		}
	}
	
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		
		synchronized(sessionNotifiers)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionNotifiers);
		}
		
		// Listeners run on the caller's thread outside the lock; an exception from one skips the
		// rest and propagates to the caller.
		for (IHTTPStreamerSessionNotify listener : listeners)
			listener.onHTTPStreamerSessionCreate(session);
	}
	
	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		
		synchronized(sessionNotifiers)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionNotifiers);
		}
		
		for (IHTTPStreamerSessionNotify listener : listeners)
			listener.onHTTPStreamerSessionDestroy(session);
	}
}
