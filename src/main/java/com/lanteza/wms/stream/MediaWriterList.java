/*
 * Registry of media writer definitions keyed by name; callers fill it through the map returned by
 * getMediaWriterDefs.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriters = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriters;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		if (name == null)
			return null;
		MediaWriterItem item = mediaWriters.get(name);
		// An exact match wins; otherwise the lowercased name is tried, so "ABC" finds a key stored
		// as "abc" but "abc" never finds "ABC".
		if (item == null)
			item = mediaWriters.get(name.toLowerCase());
		return item;
	}
}
