/*
 * State is split between fields guarded by lock (stream, sessions, running flag, missing time and
 * last sequence) and plain fields set by init or by unsynchronized setters. init must run first,
 * since properties, vhost lookup, validator calls and notifications all go through the definition
 * and application instance it stores. Notifications for the source stream and for start and stop
 * are made after the lock is released.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Common part of the media casters, which pull a stream in and publish it: definition, properties,
 * the published stream, connection sessions, reconnect pacing and the state the stream watchdog keeps
 * (timeouts, running flag). Validation and reset go through the application's media caster validator.
 */
public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so it switches debug logging for every caster at once.
	 */
	public static boolean debugLog = false;

	/**
	 * Guards stream, sessions, streamIsRunning, streamMissingTime and streamLastSeq.
	 */
	protected Object lock = new Object();
	protected int mediaCasterType = 0;
	protected String mediaCasterId = null;
	protected String streamExt = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();

	protected int streamTimeout = 12000;
	/**
	 * -1 means not tracked; resetStreamTimeout puts this and streamLastSeq back to -1.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Milliseconds between connect attempts, as getReconnectDelay counts them.
	 */
	protected int reconnectWaitTime = 3000;
	protected long idleTimeout = 12000;

	private IMediaStream stream = null;
	/**
	 * Kept in open order; the last entry is the current session.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();
	private long connectLastAttempt = -1;
	private long connectLastSuccess = -1;
	private long streamTimeoutLastTime = -1;
	private long streamTimeoutLastReset = -1;
	private int streamTimeoutReason = 0;

	/**
	 * Takes the definition's properties with the application's media caster properties over them.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.appInstance = appInstance;
		this.mediaCasterId = streamName;
		this.streamExt = streamExt;

		// Definition properties go in first, so any key the application also sets takes the
		// application's value.
		properties.putAll(mediaCasterDef.getProperties());
		WMSProperties appProperties = appInstance.getMediaCasterProperties();
		if (appProperties != null)
			properties.putAll(appProperties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance == null ? null : appInstance.getVHost();
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public long getIdleTimeout()
	{
		return idleTimeout;
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	/**
	 * Sets the published stream and tells the application's media caster listeners.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
		// Only an ApplicationInstance is notified; the call runs outside the lock, with the value
		// just stored.
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	/**
	 * Sets whether packets flow; a change is told to the application's listeners (stream start / stop).
	 */
	public void setStreamRunning(boolean running)
	{
		boolean changed = false;
		synchronized(lock)
		{
			// Setting the value it already has sends no notification.
			changed = streamIsRunning != running;
			streamIsRunning = running;
		}
		if (changed && appInstance instanceof ApplicationInstance)
		{
			// Listeners run after the lock is released, so threads waiting on lock are not held up
			// by them.
			if (running)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}

	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	/**
	 * Milliseconds to wait at now before the next connect attempt: reconnectWaitTime after the last one.
	 */
	public int getReconnectDelay(long now)
	{
		// No attempt recorded (-1 or 0) means no wait; otherwise e.g. a 3000 ms wait with the
		// attempt at 10000 and now 11200 gives 3000 - 1200 = 1800, and at 14000 the negative
		// result becomes 0.
		if (connectLastAttempt <= 0)
			return 0;
		long delay = reconnectWaitTime - (now - connectLastAttempt);
		return delay > 0 ? (int)delay : 0;
	}

	/**
	 * False when the application's media caster validator takes this caster over (its own timeout
	 * checks are then skipped).
	 */
	public boolean validateMediaCaster()
	{
		IMediaCasterValidateMediaCaster validator = appInstance == null ? null : appInstance.getMediaCasterValidator();
		// Without an application or a validator the caster counts as valid.
		if (validator == null)
			return true;
		return validator.onValidateMediaCaster(appInstance, this);
	}

	/**
	 * Whether the caster may be reset now; the application's media caster validator decides if there is one.
	 */
	public boolean resetMediaCaster()
	{
		IMediaCasterValidateMediaCaster validator = appInstance == null ? null : appInstance.getMediaCasterValidator();
		if (validator == null)
			return true;
		return validator.onResetMediaCaster(appInstance, this);
	}

	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(MediaCaster.class).debug("MediaCaster.addSession["+mediaCasterId+"]: "+session);
	}

	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
		}
	}

	/**
	 * The session opened last, which the caster reads from.
	 */
	public IoSession getLastSession()
	{
		synchronized(lock)
		{
			// Null when no session is open.
			return sessions.size() == 0 ? null : sessions.get(sessions.size() - 1);
		}
	}

	public boolean isCurrentSession(IoSession session)
	{
		synchronized(lock)
		{
			// getLastSession takes the same lock again, which Java monitors allow; sessions are
			// compared by identity and null is never current.
			return session != null && session == getLastSession();
		}
	}

	public abstract boolean doWatchdog();

	public abstract void forceReset();
}
