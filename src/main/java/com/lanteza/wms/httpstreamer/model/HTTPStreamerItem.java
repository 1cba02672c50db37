/*
 * Holds one HTTP streamer definition: its name and base class, optional class names for the
 * application context, request filter, live packetizer and repeater, an idle frequency and a
 * property set. It only carries values; HTTPStreamerList stores items by name, and
 * HTTPStreamerApplicationContextBase.init copies the properties.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String applicationContextClass = null;
	private String requestFilter = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private int idleFrequency = -1;
	/**
	 * Starts as an empty set, but setProperties accepts null, which is why
	 * HTTPStreamerApplicationContextBase.init checks for null before copying.
	 */
	private WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * HTTPStreamerList keys items by their name at the moment they are added, so renaming an item
	 * that was already added leaves it under its old key.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String toString()
	{
		return "HTTPStreamerItem[name:" + name + " baseClass:" + baseClass + " applicationContextClass:" + applicationContextClass + " requestFilter:" + requestFilter + " liveStreamPacketizer:" + liveStreamPacketizer + " liveStreamRepeater:" + liveStreamRepeater + " idleFrequency:" + idleFrequency + "]";
	}
}
