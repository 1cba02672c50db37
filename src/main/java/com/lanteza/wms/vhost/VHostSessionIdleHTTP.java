/*
 * On each onIdle tick, decides from the shared holder whether a session has been quiet long enough
 * to act on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

/*
 * Idle handling of RTMPT and plain HTTP sessions: an RTMPT client idles like an RTMP client; a plain HTTP
 * session gets an idle event once it was quiet for the vhost's keep-alive timeout
 */
public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currTime)
	{
		try
		{
			// The quiet period starts at the later of the last I/O and the last idle event. After
			// an idle event fires, the count therefore restarts, and the next event comes a full
			// timeout later rather than on every tick.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (sessionHolder.client != null)
			{
				long idleFrequency = sessionHolder.client.getIdleFrequency();
				// Example: an idle frequency of 30000, last activity at 10000 and a tick at 40000
				// give a gap of 30000, so doIdle runs. currTime must use the same unit as the
				// session times. A lastIoTime of 0 means no activity has been recorded yet, and it
				// never fires.
				if (idleFrequency > 0 && lastIoTime != 0 && currTime - lastIoTime >= idleFrequency)
					sessionHolder.client.doIdle();
			}
			else if (sessionHolder.vhost != null)
			{
				long keepAliveTimeout = sessionHolder.vhost.getKeepAliveTimeout();
				if (keepAliveTimeout > 0 && lastIoTime != 0 && currTime - lastIoTime >= keepAliveTimeout)
				{
					// increaseIdleCount also records the idle time, which the max above reads on
					// the next tick.
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged here, so it never reaches the caller of onIdle.
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error("VHostSessionIdleHTTP.onIdle: " + e.toString());
		}
	}
}
