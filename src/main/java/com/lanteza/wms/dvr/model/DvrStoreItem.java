/*
 * Holds one DVR store definition: a name fixed at construction, a description that starts out
 * empty, and a WMSProperties instance created for each item.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * One DVR store definition of a virtual host: a name, a description and its properties.
 */
public class DvrStoreItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();

	public DvrStoreItem(String name)
	{
		this.name = name;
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

	public WMSProperties getProperties()
	{
		// Returns the item's own instance, so changes a caller makes go straight into this
		// definition.
		return properties;
	}

	public String toString()
	{
		return "DvrStoreItem: name:" + name + " description:" + description + " properties:" + properties;
	}
}
