package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

public class StreamItem
{
	private String name = null;
	private String classBase = null;
	private String fileExtension = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String classBase, String fileExtension)
	{
		this.name = name;
		this.classBase = classBase;
		this.fileExtension = fileExtension;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String toString()
	{
		return "StreamItem[name:" + this.name + " classBase:" + this.classBase + " fileExtension:" + this.fileExtension + " description:" + this.description + "]";
	}
}
