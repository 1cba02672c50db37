/*
 * Registry of HTTP streamer definitions keyed by name, where every access is synchronized on the
 * map itself.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamers = new HashMap<String, HTTPStreamerItem>();

	public void addHTTPStreamerDef(HTTPStreamerItem httpStreamerItem)
	{
		synchronized(httpStreamers)
		{
			// An item whose name is already present replaces the earlier item; the name is read
			// only once, here.
			httpStreamers.put(httpStreamerItem.getName(), httpStreamerItem);
		}
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		synchronized(httpStreamers)
		{
			return httpStreamers.get(name);
		}
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		synchronized(httpStreamers)
		{
			return httpStreamers.containsKey(name);
		}
	}

	public String toString()
	{
		return "HTTPStreamerList" + httpStreamers;
	}
}
