/*
 * Idle notifier for a session linked to an RTSP session id. It looks up the matching RTPSession to
 * learn a per-session idle period and otherwise falls back to the vhost's RTP idle frequency. It
 * fires session-idle on the filter chain when that period has passed since the latest I/O or idle
 * event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not yet resolved; the lookup below is retried on later calls until it stores a
	 * value of zero or more.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleRTSP(VHostSessionHolder listener)
	{
		super(listener);
	}

	public void onIdle(long currTime)
	{
		try
		{
			if (sessionHolder.vhost != null)
			{
				// The while runs at most once per call and acts as a block left by break at any
				// missing link: no session info, no RTSP id, no RTPSession, or a negative
				// frequency.
				while (sessionIdleTimeout < 0)
				{
					RtmpSessionInfo info = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.valueOf("", 57 - 46));
					if (info == null)
						break;

					String rtspSessionId = info.getRTSPSessionId();
					if (rtspSessionId == null)
						break;

					RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
					if (rtpSession == null)
						break;

					int idleFrequency = rtpSession.getIdleFrequency();
					if (idleFrequency < 0)
						break;

					sessionIdleTimeout = idleFrequency;
					break;
				}

				long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();

				// A resolved period of 0 stops further lookups but leaves the vhost frequency in
				// force; e.g. a session timeout of 0 with a vhost frequency of 3000 uses 3000,
				// while a session timeout of 8000 overrides it.
				if (sessionIdleTimeout > 0)
					idleFrequency = sessionIdleTimeout;

				long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				if (idleFrequency > 0 && lastIoTime != 0 && currTime - lastIoTime >= idleFrequency)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.copyValueOf(79 - 10, "") + e.toString());
		}
	}
}
