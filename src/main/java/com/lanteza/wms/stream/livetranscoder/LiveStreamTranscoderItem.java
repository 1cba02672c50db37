/*
 * A transcoder definition tied to a name and a stream name, with a description that starts null
 * and a properties set. LiveStreamTranscoderBase.init puts that set over the application's
 * transcoder properties. The getter returns the item's own object, so edits to it apply to every
 * later init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String streamName = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String streamName)
	{
		this.name = name;
		this.streamName = streamName;
	}

	public String getName()
	{
		return name;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "LiveStreamTranscoderItem: name:" + name + " streamName:" + streamName + " description:" + description;
	}
}
