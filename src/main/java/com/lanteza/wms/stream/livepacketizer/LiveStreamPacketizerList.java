/*
 * Keeps packetizer definitions keyed by name in a HashMap. getLiveStreamPacketizerDefs hands out
 * the map itself, so callers change the definitions through it. getLiveStreamPacketizerNames
 * returns a separate list whose order follows the map's iteration.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizers = new HashMap<String, LiveStreamPacketizerItem>();

	// Public
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizers;
	}

	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizers.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		// Returns null when no definition has this name.
		return liveStreamPacketizers.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizers.containsKey(name);
	}
	
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(477 / 83,""), liveStreamPacketizers);
	}
}
