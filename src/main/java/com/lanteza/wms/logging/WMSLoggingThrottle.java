/*
 * The first call always passes. After that, a call passes only when at least interval ms (10000)
 * have gone by since the last call that passed, e.g. pass at 0, refuse at 9999, pass at 10000.
 * Refused calls do not move lastLogTime, and synchronized lets only one of several concurrent
 * callers pass.
 */
package com.lanteza.wms.logging;

/*
 * Lets a repeated log line through at most once per interval
 */
public class WMSLoggingThrottle
{
	private long interval = 10000;
	private long lastLogTime = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (this.lastLogTime < 0 || now - this.lastLogTime >= this.interval)
		{
			this.lastLogTime = now;
			return true;
		}
		return false;
	}
}
