/*
 * Binds one HTTP streamer to one application instance. init stores both, builds a merged property
 * set and takes a snapshot of the stream type, and the getters then expose that state.
 * getRepeaterMediaCasterDef follows the chain from application instance to virtual host, stream
 * type definition and media caster list. It returns null as soon as any link in that chain is
 * missing.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.IVHost;

public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	public static final String PROP_MEDIACASTERTYPE = "";

	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	/**
	 * Created once per object and filled only by init; a second init adds to it without clearing
	 * it first, so keys from the first call remain unless they are overwritten.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamTypeStr = null;

	public HTTPStreamerApplicationContextBase()
	{
	}

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		// the streamer's own defaults first, then the application's HTTP streamer properties over them
		if (httpStreamerItem != null && httpStreamerItem.getProperties() != null)
			properties.putAll(httpStreamerItem.getProperties());
		if (appInstance != null)
		{
			WMSProperties appProps = appInstance.getHTTPStreamerProperties();
			if (appProps != null)
				properties.putAll(appProps);
			// A null stream type here is not final, because getRepeaterMediaCasterDef asks the
			// application instance again when it is called.
			streamTypeStr = appInstance.getStreamType();
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		MediaCasterItem mediaCasterItem = null;
		if (appInstance == null)
			return mediaCasterItem;

		IVHost vhost = appInstance.getVHost();
		String streamType = streamTypeStr != null ? streamTypeStr : appInstance.getStreamType();
		if (vhost == null || streamType == null)
			return mediaCasterItem;

		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamDef == null || streamDef.getProperties() == null)
			return mediaCasterItem;

		// When the stream type's definition lacks the property named by PROP_MEDIACASTERTYPE, null
		// is returned without a warning. The warning below is only for a named caster that the
		// host's media caster list does not have.
		String mediaCasterType = streamDef.getProperties().getPropertyStr(PROP_MEDIACASTERTYPE, null);
		if (mediaCasterType != null)
		{
			mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			if (mediaCasterItem == null)
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextBase.class).warn("HTTPStreamerApplicationContextBase.getRepeaterMediaCasterDef: MediaCaster not found: " + mediaCasterType);
		}
		return mediaCasterItem;
	}
}
