/*
 * Collects streams under the object lock. Insertion order is kept and repeats are dropped, so a
 * stream added twice before a drain is played once.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The playing streams of a client that have media waiting to be sent.
 */
public class ResponseStreams
{
	private Set<IMediaStream> streams = new LinkedHashSet<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		streams.add(stream);
	}

	public synchronized List<IMediaStream> removeAll()
	{
		// Copies and clears in one locked step, so no addition is lost between the two.
		List<IMediaStream> list = new ArrayList<IMediaStream>(streams);
		streams.clear();
		return list;
	}
}
