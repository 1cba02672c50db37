/*
 * Keeps the session map behind one lock. getNextSessionId reserves an id by mapping it to null,
 * addSession later stores the session under its own id, and removeSession frees the id again. Only
 * the notify methods work outside the lock, and they only log.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RTSP/RTP sessions of a virtual host by session id (numeric, RFC 2326 section 12.37).
 */
public class RTPSessions
{
	/**
	 * A null value marks a reserved id, so getSession on a reserved id returns null until
	 * addSession runs.
	 */
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private SecureRandom random = new SecureRandom();

	/**
	 * A new session id (a positive int) not used by a session yet; it is reserved until removeSession.
	 */
	public synchronized String getNextSessionId()
	{
		String sessionId = null;
		// containsKey is needed rather than get, because a reserved id maps to null;
		// nextInt(Integer.MAX_VALUE - 1) + 1 yields 1 to Integer.MAX_VALUE - 1.
		while (sessionId == null || sessions.containsKey(sessionId))
			sessionId = String.valueOf(random.nextInt(Integer.MAX_VALUE - 1) + 1);
		sessions.put(sessionId, null);
		return sessionId;
	}

	public synchronized void addSession(RTPSession session)
	{
		sessions.put(session.getSessionId(), session);
	}

	public synchronized RTPSession getSession(String sessionId)
	{
		return sessionId == null ? null : sessions.get(sessionId);
	}

	public synchronized RTPSession removeSession(String sessionId)
	{
		return sessionId == null ? null : sessions.remove(sessionId);
	}

	public synchronized List<RTPSession> getSessions()
	{
		List<RTPSession> list = new ArrayList<RTPSession>();
		// Reserved ids are skipped, and the result is a new list, so callers can walk it without
		// holding the lock.
		for (RTPSession session : sessions.values())
		{
			if (session != null)
				list.add(session);
		}
		return list;
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		WMSLoggerFactory.getLogger(RTPSessions.class).info("RTP session create: "+rtpSession.getSessionId()+(appInstance == null ? "" : " ["+appInstance.getContextStr()+"]"));
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		WMSLoggerFactory.getLogger(RTPSessions.class).info("RTP session destroy: "+rtpSession.getSessionId()+(appInstance == null ? "" : " ["+appInstance.getContextStr()+"]"));
	}
}
