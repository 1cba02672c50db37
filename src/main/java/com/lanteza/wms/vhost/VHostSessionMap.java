/*
 * Tracks the network sessions of one vhost, each wrapped in a VHostSessionHolder keyed by the
 * session object. addSession creates the holder, notifySessionOpen later attaches the client and
 * protocol and registers a protocol-specific idle notifier with the vhost's idle workers, and
 * removeSession drops the holder and unregisters that notifier. Map access is synchronized on this
 * object, while the statistics methods work over a snapshot from getSessions and sum or take the
 * maximum of per-session queue figures.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	private Map<Object, VHostSessionHolder> sessionHolders = null;

	public VHostSessionMap(IVHost vhost)
	{
		sessionHolders = new HashMap<Object, VHostSessionHolder>();
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder listener = new VHostSessionHolder();
		// The session must be a BaseIoSession or the cast throws; the idle notifiers read its idle
		// times and filter chain through this field.
		listener.session = (BaseIoSession)session;
		listener.vhost = vhost;

		// Adding the same session again replaces its holder without unregistering any notifier the
		// old holder had.
		sessionHolders.put(session, listener);
	}

	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder listener = sessionHolders.remove(session);

		if (listener != null)
		{
			// Only holders that got a notifier in notifySessionOpen have one to unregister.
			if (listener.idleNotify != null)
				vhost.getIdleWorkers().unregisterIdleClient(listener.idleNotify);
		}
	}

	@SuppressWarnings("rawtypes")
	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder listener = sessionHolders.get(session);
		if (listener != null)
		{
			// A notifier is created at most once per holder, so a repeat open call for the same
			// session is ignored, as is a call for an unknown session.
			if (listener.idleNotify != null)
				return;

			IIdleNotify idleNotify = null;
			// Each listed protocol code picks a notifier class; any other code leaves idleNotify
			// null, so the client and protocol are still stored but nothing is registered and a
			// later call may try again.
			switch (protocol)
			{
				case 1:
					idleNotify = new VHostSessionIdleRTMP(listener);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(listener);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(listener);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(listener);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(listener);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(listener);
					break;
			}

			// The holder's fields are set under the holder's own lock, separate from the map lock
			// this method already holds.
			synchronized (listener)
			{
				listener.client = (com.lanteza.wms.client.Client)client;
				listener.protocol = protocol;
				listener.idleNotify = idleNotify;
			}

			// Registration comes only after the holder's client, protocol and notifier are all
			// set.
			if (idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}

	public synchronized List<Object> getSessions()
	{
		// Returns a copy so callers can iterate without holding the map lock while sessions are
		// added or removed.
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	/**
	 * Largest scheduled write byte count among the sessions, or 0 when there are none.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long ret = 0;
		List<Object> sessions = getSessions();
		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while (it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				int bytes = session.getScheduledWriteBytes();
				if (bytes > ret)
					ret = bytes;
			}
		}
		return ret;
	}

	/**
	 * Uses strict >, so of equal maxima the first in the map's iteration order wins; 0 comes back
	 * when no session has bytes queued or the largest one has no RtmpSessionInfo. Example: queues
	 * of 10, 40 and 40 give the id of the first 40.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int id = 0;
		long maxBytes = 0;
		List<Object> sessions = getSessions();
		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while (it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				int sessionWriteBytes = session.getScheduledWriteBytes();
				if (sessionWriteBytes > maxBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 13 * 7));
					if (sessionInfo != null)
						id = sessionInfo.getClientId();
					else
						id = 0;
					maxBytes = sessionWriteBytes;
				}
			}
		}
		return id;
	}

	/**
	 * Largest getMessageBytesWaiting value over all sessions, or 0 when there are none.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long ret = 0;
		List<Object> sessions = getSessions();
		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while (it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				long bytes = session.getMessageBytesWaiting();
				if (bytes > ret)
					ret = bytes;
			}
		}
		return ret;
	}

	/**
	 * Counts sessions with at least one scheduled write request, not the requests themselves.
	 */
	public long getScheduledWriteSessions()
	{
		long ret = 0;
		List<Object> sessions = getSessions();
		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while (it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				int requests = session.getScheduledWriteRequests();
				if (requests > 0)
					ret++;
			}
		}
		return ret;
	}

	/**
	 * Sum of scheduled write requests across the snapshot; getScheduledWriteBytes and
	 * getWaitingReadBytes below sum their figures the same way.
	 */
	public long getScheduledWriteRequests()
	{
		long ret = 0;
		List<Object> sessions = getSessions();
		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while (it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				ret += session.getScheduledWriteRequests();
			}
		}
		return ret;
	}

	public long getScheduledWriteBytes()
	{
		long ret = 0;
		List<Object> sessions = getSessions();
		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while (it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				ret += session.getScheduledWriteBytes();
			}
		}
		return ret;
	}

	public long getWaitingReadBytes()
	{
		long ret = 0;
		List<Object> sessions = getSessions();
		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while (it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				ret += session.getMessageBytesWaiting();
			}
		}
		return ret;
	}
}
