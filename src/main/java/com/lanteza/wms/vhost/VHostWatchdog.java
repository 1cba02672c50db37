/*
 * Worker thread that calls the vhost's doWatchdog and then sleeps intervalMillis, in a loop, until
 * halt clears the running flag. The flag is read and written under this object's lock and checked
 * only after each sleep, so a halt takes effect once the current pass and its sleep are done. For
 * example, with 1000 ms a halt just after a pass lets the thread end about a second later.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int intervalMillis = 1000;
	/**
	 * Cleared by halt and checked at the end of each pass, whether the pass succeeded or threw.
	 */
	private boolean running = true;
	/**
	 * Gates the trace log lines in halt and run.
	 */
	private boolean debug = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int intervalMillis)
	{
		super(vhost);
		this.vhost = vhost;
		this.intervalMillis = intervalMillis;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(45 * 37, ""));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 1005 / 222));
		while (true)
		{
			try
			{
				{
					if (debug)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 521 / 153) + vhost);
					// Counted before doWatchdog, so passes that throw are counted too.
					runCount++;
					if (vhost != null)
						vhost.doWatchdog();
					if (debug)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(44 - 43, "") + intervalMillis);
					// An interrupt during this sleep lands in the catch below, which sleeps a full
					// interval again before checking the flag.
					Thread.currentThread().sleep(intervalMillis);
					if (debug)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(26 + 126, "") + running);
					synchronized (this)
					{
						if (running == false)
							break;
					}
				}
			}
			catch (Exception e)
			{
				// keep the watchdog alive after a failed run: wait the interval and stop if halted
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.valueOf("", 431 / 85) + e.toString());
				try
				{
					Thread.sleep(intervalMillis);
				}
				catch (InterruptedException ie)
				{
				}
				synchronized (this)
				{
					if (running == false)
						break;
				}
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 20 - 37));
	}
}
