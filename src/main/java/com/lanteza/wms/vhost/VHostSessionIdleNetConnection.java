/*
 * Idle notifier for a session whose attribute holds an INetConnection. Each onIdle call runs the
 * connection's idle routine when it has an idle handler and its idle frequency has elapsed since
 * the session's last idle time, then runs the ping-timeout and idle-ping checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder listener)
	{
		super(listener);
	}

	public void onIdle(long currTime)
	{
		try
		{
			INetConnection nc = (INetConnection)sessionHolder.session.getAttribute(FileChunk.copyValueOf(76 + 49, ""));

			if (nc.getIdleHandler() != null)
			{
				long idleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				if (currTime - idleTime >= nc.getIdleFrequency())
					nc.doIdle();
			}

			// These two checks run on every call, whether or not doIdle ran above.
			nc.checkPingTimeout();
			nc.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.valueOf("", 45 - 28) + e.toString());
		}
	}
}
