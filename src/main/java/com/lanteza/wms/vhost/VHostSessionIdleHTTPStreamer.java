/*
 * Idle notifier for a session that carries an HTTP streamer adapter. On each onIdle call it looks
 * up the session's RtmpSessionInfo, reads the adapter's idle frequency and, once that period has
 * passed since the session's last idle event, raises the idle count and fires a session-idle event
 * through the filter chain. Any Exception is caught and logged, so none reaches the caller.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder listener)
	{
		super(listener);
	}
	
	public void onIdle(long currTime)
	{
		try
		{
			if (sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo info = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.valueOf("", 787 / 164));
				if(info != null) 
				{
					IHTTPStreamerAdapter httpStreamerAdapter = info.getHTTPStreamerAdapter();
					if(httpStreamerAdapter != null)
					{
						long idleFrequency = httpStreamerAdapter.getIdleFrequency();
						long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
						long idleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
						// Fires only for a positive frequency and a session with some recorded I/O
						// or idle time; e.g. frequency 2000, last idle 5000 and currTime 7000 give
						// 2000 >= 2000, so it fires.
						if(idleFrequency > 0 && lastIoTime != 0 && currTime - idleTime >= idleFrequency)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.copyValueOf(-20 - -23, "")+e.toString());
		}
	}
}
