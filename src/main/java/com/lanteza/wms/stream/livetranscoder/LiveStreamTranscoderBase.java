/*
 * Shared setup for live transcoders: init records the names, application instance and definition,
 * and builds one properties set from two layers. Before init runs the set is empty. Because the
 * definition's properties are put last, a key present in both layers ends with the definition's
 * value: an application value a and a definition value b for the same key leave b.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String transcoderName = null;
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * appInstance must be non-null, since its transcoder properties are read without a check;
	 * either layer may be missing.
	 */
	public void init(String transcoderName, String streamName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.transcoderName = transcoderName;
		this.streamName = streamName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// application level transcoder properties, overridden by the transcoder definition's own
		WMSProperties appProperties = appInstance.getTranscoderProperties();
		if (appProperties != null)
			properties.putAll(appProperties);
		if (liveStreamTranscoderItem != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
