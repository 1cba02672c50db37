/*
 * Keeps configured depacketizer items in insertion order, with every access synchronized on the
 * list object.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The depacketizers of the RTP configuration, in the order they are tried for a track.
 */
public class RTPDePacketizerList
{
	private List<RTPDePacketizerItem> items = new ArrayList<RTPDePacketizerItem>();

	public synchronized void addDePacketizerItem(RTPDePacketizerItem item)
	{
		items.add(item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		// A null name finds nothing; when names are duplicated, the first item added wins.
		if (name == null)
			return null;
		for (RTPDePacketizerItem item : items)
		{
			if (name.equals(item.getName()))
				return item;
		}
		return null;
	}

	public synchronized List<RTPDePacketizerItem> getDePacketizerItems()
	{
		// Returns a copy, so callers can iterate while other threads add items.
		return new ArrayList<RTPDePacketizerItem>(items);
	}
}
