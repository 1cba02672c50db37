/*
 * Holds the HTTP streamer state of one virtual host: the session registry, a background timer that
 * checks the registry for timeouts, and a table of per-stream encryption keys. init starts the
 * timer once, and shutdown stops it before ending every session still registered. Because shutdown
 * sets the timer back to null, a later init starts a new timer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HTTPStreamerContext
{
	public static final int SESSION_CHECK_INTERVAL = 1000;
	public static final int ENCKEY_LENGTH = 16;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();
	private Timer sessionTimer = null;
	private Object lock = new Object();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public void init()
	{
		synchronized(lock)
		{
			if (sessionTimer != null)
				return;
			// The timer runs on a daemon thread, so it does not keep the JVM alive. The task first
			// runs one second after init and then one second after each run ends, since
			// Timer.schedule with a period uses fixed delay.
			sessionTimer = new Timer("HTTPStreamerSessionTimeout", true);
			sessionTimer.schedule(new TimerTask()
			{
				public void run()
				{
					// An exception escaping a TimerTask would end the Timer's thread and cancel
					// every later check, so each failure is logged here and the next run still
					// happens.
					try
					{
						sessions.checkTimeout(System.currentTimeMillis());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("HTTPStreamerContext.checkTimeout: " + e.toString());
					}
				}
			}, SESSION_CHECK_INTERVAL, SESSION_CHECK_INTERVAL);
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			if (sessionTimer != null)
			{
				sessionTimer.cancel();
				sessionTimer = null;
			}
		}

		for (String sessionId : sessions.getSessionIds())
		{
			// The session is removed before it is shut down, which keeps it out of the registry
			// while it is being ended; a null result is skipped.
			IHTTPStreamerSession session = sessions.removeSession(sessionId);
			if (session == null)
				continue;
			try
			{
				synchronized(session.getLock())
				{
					session.shutdown();
				}
				sessions.notifySessionDestroy(session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("HTTPStreamerContext.shutdown: " + e.toString());
			}
		}
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * AES-128 content key of a stream; made once per application instance and stream and shared by every packetizer of it.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// Entries are never removed from encKeys, so every call with the same context string and
		// stream name returns the same array for as long as this object lives. The array is
		// returned without a copy, so writing into it would change the key for every later caller.
		String key = appInstance.getContextStr() + "/" + streamName;
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[ENCKEY_LENGTH];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}
