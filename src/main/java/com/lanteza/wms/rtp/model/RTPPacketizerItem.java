/*
 * Holds a packetizer class name and, on each getInstance call, creates a new, initialized
 * IRTPPacketizer from it through the class's no-argument constructor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	
	public RTPPacketizerItem(String moduleClassName)
	{
		this.className = moduleClassName;
	}
		
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer instance = null;
		
		try
		{
			Class<?> classType = Class.forName(className);
			if (classType != null)
			{
				instance = (IRTPPacketizer)classType.newInstance();
				// If init throws, the error is logged and the instance already created is still
				// returned; only a failed lookup or construction yields null.
				instance.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.copyValueOf(51 * 43, "")+e.toString());
		}

		return instance;
	}
}
