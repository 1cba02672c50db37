/*
 * Builds the RTCP sender for a packetizer. If the application's RTP properties name a class, it is
 * loaded by reflection and created with its no-argument constructor; otherwise
 * RTPPacketizerRTCPSender is used. The sender is initialised before being returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{

	static public IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			// Any failure to load, create or cast the named class leaves rtcpSender null. The
			// method then logs a warning with the name and returns null, so callers must handle a
			// null sender.
			String className = appInstance.getRTPProperties().getPropertyStr(Base64.valueOf("",715), null);
			if (className != null)
			{
				try
				{
					Class<?> classType = Class.forName(className);
					if (classType != null)
						rtcpSender = (IRTPPacketizerRTCPSender) classType.newInstance();
				}
				catch (Exception e1)
				{
				}			
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();
			
			if (rtcpSender != null)
				rtcpSender.init(appInstance, rtpSession, rtpPacketizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.valueOf("",483) + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.copyValueOf(933/209,"")+e.toString());
		}
		return rtcpSender;
	}
}
