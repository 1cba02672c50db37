/*
 * Keeps the list of data tracks behind a lock object supplied by the caller, so the same monitor
 * can guard this list and any other state the caller protects with it. Reads take that lock.
 * getDataTracks returns a new list holding the same track objects.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data (text) tracks a live presentation lists in its manifest.
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	/**
	 * Touched only under lock in the code shown; anything that adds tracks must synchronize on
	 * getLock() as well.
	 */
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public int getDataTrackCount()
	{
		synchronized(lock)
		{
			return dataTracks.size();
		}
	}

	// a copy, safe to walk while tracks are added
	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized(lock)
		{
			return new ArrayList<SmoothStreamingDataTrack>(dataTracks);
		}
	}
}
