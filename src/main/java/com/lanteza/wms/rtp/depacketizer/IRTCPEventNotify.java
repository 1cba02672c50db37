/*
 * Callback for the source description items that RTCP reports for one track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> params);
}
