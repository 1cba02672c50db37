/*
 * Holds DVR recorder definitions in a HashMap keyed by name. The map getter returns the map
 * itself, so definitions are added through it, and a lookup of an unknown name gives null.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorders = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorders;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return dvrRecorders.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return dvrRecorders.containsKey(name);
	}

	public String toString()
	{
		return "DvrRecorderList: " + dvrRecorders;
	}
}
