/*
 * Passes idle notifications on to the session's RTSP stream, if there is one, by calling its idle
 * method with null arguments; the timeout value is not used.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession session = null;
	private long lastIdleTime = -1;
	
	public RTPIdleHandler(RTPSession session)
	{
		this.session = session;
	}
	
	public void onIdle(long timeoutTime)
	{
		RTPStream rtspStream = session.getRTSPStream();
		if (rtspStream != null)
		{
			rtspStream.idle(null, null);
		}
	}
}
