/*
 * Builds a configured depacketizer by reflection, stacks the item's wrappers around it, gives it a
 * fresh merged property set and initializes the outermost object, returning null on any failure.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

public class RTPDePacketizerFactory
{
	/**
	 * Creates the depacketizer of item, wrapped in the item's wrappers (the first named is the innermost),
	 * with the item's properties and then the application's RTP properties, and initializes it.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item, IApplicationInstance appInstance)
	{
		IRTPDePacketizer depacketizer = null;
		try
		{
			// Needs a public no-argument constructor; a class of the wrong type fails the cast and
			// is caught below.
			depacketizer = (IRTPDePacketizer)Class.forName(item.getClassName()).newInstance();
			for (String wrapperClassName : item.getWrapperClassNames())
			{
				// Each wrapper takes the chain built so far. With wrappers A then B, the result is
				// B wrapping A wrapping the base, and B is returned.
				IRTPDePacketizerWrapper wrapper = (IRTPDePacketizerWrapper)Class.forName(wrapperClassName).newInstance();
				wrapper.setDePacketizer(depacketizer);
				depacketizer = wrapper;
			}

			WMSProperties properties = new WMSProperties();
			properties.putAll(item.getProperties());
			if (appInstance != null)
				properties.putAll(appInstance.getRTPProperties());
			// Properties are set before init, so they are already in place when init runs.
			depacketizer.setProperties(properties);
			depacketizer.init(rtpContext, item);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error("RTPDePacketizerFactory.createInstance["+item.getName()+"]: "+e.toString());
			// Any failure, including one thrown by init, yields null;
			// RTPContext.getDePacketizerName skips null results.
			depacketizer = null;
		}
		return depacketizer;
	}
}
