/*
 * A named DVR recorder definition: the recorder class name, a description that starts empty, and a
 * properties set that LiveStreamDvrRecorderBase.init reads.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	/**
	 * Created empty with the item; the getter hands out this same object, so callers fill it in
	 * place.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "DvrRecorderItem[" + name + "]: class:" + baseClass;
	}
}
