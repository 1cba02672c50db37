/*
 * Shared audio step that maps a packet's RTP timestamp to stream milliseconds using the inherited
 * RTCP handler and the track timescale, then writes the packet with the given wall flag.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase 
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext,depacketizerItem);
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket rtpPacket, boolean wall)
	{
		try
		{
			int timeScale = track.getTimescale();			
			long timecode = rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(),timeScale);

			if(debugLog)
				rtpPacket.setDebugLog(true);
			
			rtpPacket.write(track, timecode, wall);
		}
		catch (Exception e) 
		{
			// Failures are logged with a stack trace, and the packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.valueOf("", -34 - 32)+e.toString());
			e.printStackTrace();
		}
	}	

}
