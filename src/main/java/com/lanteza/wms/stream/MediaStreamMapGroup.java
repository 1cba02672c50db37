/*
 * Named group of stream names with an id and an optional media list; names stay unique and in
 * insertion order.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * -1 until setId is called.
	 */
	private long id = -1;
	private String name = null;
	private List<String> names = new ArrayList<String>();
	private MediaList mediaList = null;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public List<String> getNames()
	{
		// Returns the internal list itself, not a copy.
		return names;
	}

	public void add(String streamName)
	{
		// Null and duplicate names are ignored. Because contains scans the list, each add takes
		// time linear in the group size.
		if (streamName != null && !names.contains(streamName))
			names.add(streamName);
	}

	public void addNamesToSet(Set<String> nameSet)
	{
		nameSet.addAll(names);
	}

	/**
	 * Joins the group name (empty when null) and each stream name with '|'; for example, group g
	 * with streams a and b gives g|a|b. The id and media list are not included.
	 */
	public String toHashString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(name == null ? "" : name);
		for (String streamName : names)
		{
			sb.append('|');
			sb.append(streamName);
		}
		return sb.toString();
	}

	public String toString()
	{
		return "MediaStreamMapGroup[" + id + "]: " + toHashString();
	}
}
