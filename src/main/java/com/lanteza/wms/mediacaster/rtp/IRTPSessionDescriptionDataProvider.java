/*
 * Pluggable source of RTP session descriptions for a media caster: it is set up once with init,
 * asked for description data per session, polled through doIdle, and told when each RTP session
 * starts and stops.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);

	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sessionId, int connectionId, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediaCaster);

	public boolean doIdle(MediaCaster mediaCaster);

	public void sessionStart(RTPSession rtpSession);

	public void sessionStop(RTPSession rtpSession);
}
