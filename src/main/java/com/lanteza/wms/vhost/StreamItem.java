/*
 * Describes one stream type by its name, base class and play class, plus an optional description
 * and its own property set. The name and both classes are fixed at construction. In this class the
 * name and description are read only by toString. getProperties returns the same WMSProperties
 * instance on every call, so callers fill it in place.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

/*
 * A stream type: the stream class and the class that plays it (none for a type that is not played from a source)
 */
public class StreamItem
{
	private String name = null;
	private String classBase = null;
	private String classPlay = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String classBase, String classPlay)
	{
		this.name = name;
		this.classBase = classBase;
		this.classPlay = classPlay;
	}

	public String getClassBase()
	{
		return this.classBase;
	}

	public String getClassPlay()
	{
		return this.classPlay;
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
		return "StreamItem[name:" + this.name + " classBase:" + this.classBase + " classPlay:" + this.classPlay + " description:" + this.description + "]";
	}
}
