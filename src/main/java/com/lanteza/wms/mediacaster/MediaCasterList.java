/*
 * Registry of media caster definitions keyed by name, backed by a concurrent map that callers read
 * and fill directly through getMediaCasterDefs.
 */
package com.lanteza.wms.mediacaster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media casters defined for a virtual host, by name.
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new ConcurrentHashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// ConcurrentHashMap rejects null keys, so a null name returns null here instead of
		// throwing.
		return name == null ? null : mediaCasterDefs.get(name);
	}
}
