/*
 * Idle notifier for a session with a client. Each onIdle call asks the client for its idle
 * frequency and calls the client's doIdle once that many milliseconds have passed since the later
 * of the session's last I/O and last idle time; errors are logged and swallowed.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionListener)
	{
		super(sessionListener);
	}

	public void onIdle(long currTime)
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// Unlike the filter-chain notifiers this one leaves the idle count untouched, and a
			// frequency of zero or less disables it.
			if (idleFrequency > 0 && lastIoTime != 0 && currTime - lastIoTime >= idleFrequency)
				sessionHolder.client.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.valueOf("", 584 / 93) + e.toString());
		}
	}
}
