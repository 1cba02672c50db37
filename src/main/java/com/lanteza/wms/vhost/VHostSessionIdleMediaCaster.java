/*
 * Idle notifier for a session whose attribute holds an IMediaCaster. Each onIdle call compares the
 * time since the session's latest I/O or idle event with the caster's idle timeout; once the
 * timeout is reached it increments the idle count and fires session-idle on the filter chain, and
 * exceptions are logged and swallowed.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder listener)
	{
		super(listener);
	}

	public void onIdle(long currTime)
	{
		try
		{
			IMediaCaster streamer = (IMediaCaster)sessionHolder.session.getAttribute(Base64.valueOf("", 50 - -23));
			long idleTimeout = streamer.getIdleTimeout();
			// The later of last I/O and last idle time is the reference; with last I/O 10000, last
			// idle 14000 and timeout 5000, a call at 18000 does nothing and one at 19000 fires.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleTimeout > 0 && lastIoTime != 0 && currTime - lastIoTime >= idleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.copyValueOf(-26 - 1, "") + e.toString());
		}
	}
}
