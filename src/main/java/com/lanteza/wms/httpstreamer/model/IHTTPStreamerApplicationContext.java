/*
 * Contract that HTTPStreamerApplicationContextBase implements. init binds an application instance
 * and a streamer definition, and the getters then expose the merged properties, the stream type
 * and the repeater media caster definition.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public String getStreamTypeStr();

	public MediaCasterItem getRepeaterMediaCasterDef();
}
