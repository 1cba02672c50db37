/*
 * Maps store names to their DvrStoreItem definitions; looking up an unknown name gives null.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR store definitions of a virtual host, by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStores = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		// Returns the backing map itself, so entries added or removed through it change this list.
		return dvrStores;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return dvrStores.get(name);
	}

	public String toString()
	{
		return "DvrStoreList: " + dvrStores;
	}
}
