/*
 * Holds the handler class name and the properties for one authentication method.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

public class AuthenticationItem
{
	private String className = null;
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String className)
	{
		// The name is not kept, since the list that holds the item keys it by name.
		this.className = className;
	}

	public String getClassName()
	{
		return className;
	}

	// the configuration's description: nothing reads it
	public void setDescription(String description)
	{
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
