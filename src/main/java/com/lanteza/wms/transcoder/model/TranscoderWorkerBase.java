/*
 * Shared lifecycle for transcoder workers. init pulls the session, its native session and the
 * native handle from the transcoder, and subclasses define isWorkWaiting. runIfNeeded submits the
 * worker to the vhost thread pool only when it is not already running and work is waiting, so at
 * most one run is queued at a time. deactivate clears active, which subclasses check before taking
 * more work.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

// A transcoder worker runs on the vhost's thread pool while it has work waiting; it stops itself when it runs out
// of work or has done maxCycleCount pieces, and runIfNeeded() starts it again.
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	/**
	 * Subclasses may replace this in their init with a session lock; deactivate, isActive and
	 * isRunning then use that same lock.
	 */
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	/**
	 * Subclass runs check count > maxCycleCount before each item, so one run handles up to 11
	 * items with the default of 10 before it yields the pooled thread.
	 */
	protected int maxCycleCount = 10;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	// called with the lock held
	protected void runIfNeeded()
	{
		if (isRunning || !isWorkWaiting())
			return;

		// Set before execute so a second runIfNeeded under the lock cannot submit twice; reset if
		// submission throws so a later call can retry.
		isRunning = true;
		try
		{
			liveStreamTranscoder.getAppInstance().getVHost().getThreadPool().execute(this);
		}
		catch (Exception e)
		{
			isRunning = false;
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).error("TranscoderWorkerBase.runIfNeeded: " + e.toString());
		}
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	// stops the worker taking new work; true when it is still running and the caller should wait for it
	public boolean deactivate()
	{
		synchronized (lock)
		{
			active = false;
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	public Object getLock()
	{
		return lock;
	}
}
