/*
 * Plain mutable description of one configured depacketizer, read by RTPDePacketizerFactory to
 * build instances.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A depacketizer named in the RTP configuration: its class, the wrapper classes put around it and its properties.
 */
public class RTPDePacketizerItem
{
	private String name = null;
	private String className = null;
	/**
	 * Wrapper names in the order added; the factory makes the first one the innermost. The getter
	 * returns this live list.
	 */
	private List<String> wrapperClassNames = new ArrayList<String>();
	/**
	 * getProperties hands this object out live so callers fill it in place; the factory copies it
	 * into a new set for each instance.
	 */
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name, String className)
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

	public List<String> getWrapperClassNames()
	{
		return wrapperClassNames;
	}

	public void addWrapperClassName(String wrapperClassName)
	{
		wrapperClassNames.add(wrapperClassName);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
