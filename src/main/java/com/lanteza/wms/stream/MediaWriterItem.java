/*
 * Holds one media writer definition: its name, the class to instantiate, a description, the file
 * extension and a property set of its own.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaWriterItem
{
	private String name = null;
	private String baseClass = null;
	private String description = "";
	private String fileExtension = null;
	/**
	 * Each item gets its own property set, and getProperties hands out this same object, so
	 * changes made through it stay on the item.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		// The extension starts out equal to the name and only differs once setFileExtension is
		// called.
		this.fileExtension = name;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "MediaWriterItem[" + name + "]: class:" + baseClass + " ext:" + fileExtension;
	}
}
