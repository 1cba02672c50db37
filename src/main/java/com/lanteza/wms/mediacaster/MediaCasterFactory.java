/*
 * Builds a caster by reflection from the definition's class name and calls init on it; nothing
 * else is started here.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the media caster of a definition (its base class) and starts it.
 */
public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		MediaCaster mediaCaster = null;
		try
		{
			// The named class needs a public no-argument constructor and must extend MediaCaster;
			// otherwise the exception is logged and null returned.
			mediaCaster = (MediaCaster)Class.forName(mediaCasterItem.getBaseClass()).newInstance();
			mediaCaster.init(mediaCasterStreamItem, mediaCasterItem, appInstance, mediaCasterId, streamExt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error("MediaCasterFactory.createMediaCaster["+mediaCasterItem.getName()+"/"+mediaCasterId+"]: "+e.toString());
			mediaCaster = null;
		}
		return mediaCaster;
	}
}
