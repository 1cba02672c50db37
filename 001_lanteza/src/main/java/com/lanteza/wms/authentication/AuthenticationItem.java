package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

public class AuthenticationItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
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
		return "AuthenticationItem[name:" + name + " class:" + className + "]";
	}
}
