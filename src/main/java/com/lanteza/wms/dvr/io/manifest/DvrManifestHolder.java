/*
 * Holds a main manifest's properties as strings and parses them on request into booleans, ints or
 * longs, giving back the caller's default when a property is absent or can't be used.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of a store's main manifest (can record, can play, chunk grouping, purge time, ...).
 */
public class DvrManifestHolder
{
	private Map<String, String> properties = new HashMap<String, String>();

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = properties.get(name);
		if (value == null || value.length() == 0)
			return defaultValue;
		// After trimming, any value other than true, in any letter case, gives false rather than
		// the default.
		return Boolean.parseBoolean(value.trim());
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return (int)getPropertyLong(name, defaultValue);
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		String value = properties.get(name);
		if (value == null)
			return defaultValue;
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			// A value such as 12x, or an empty one, fails to parse and gives the default.
			return defaultValue;
		}
	}

	public String toString()
	{
		return "DvrManifestHolder: " + properties;
	}
}
