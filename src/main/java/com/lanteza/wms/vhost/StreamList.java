/*
 * Maps stream type names to StreamItem definitions. getStreamDefs returns the live map, and that
 * is how entries get added. getStreamDef returns null for an unknown name.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return this.streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		return this.streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		return new ArrayList<String>(this.streamDefs.keySet());
	}
}
