/*
 * Describes one media reader: its name, the class to instantiate, a description, a file extension,
 * a content type and a property set.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaReaderItem
{
	private String name = null;
	private String baseClass = null;
	private String description = "";
	private String fileExtension = null;
	/**
	 * Plain int defaulting to 1; nothing here checks its value.
	 */
	private int contentType = 1;
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		// The file extension starts equal to the name; for example, an item named mp4 maps to
		// extension mp4 until setFileExtension changes it.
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

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		// Returns the item's own property object. The factories copy from it on every build, so
		// changes made through it reach every reader built afterwards.
		return properties;
	}

	public String toString()
	{
		return "MediaReaderItem[" + name + "]: class:" + baseClass + " ext:" + fileExtension + " contentType:" + contentType;
	}
}
