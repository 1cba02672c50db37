/*
 * Bundles all inputs for writing one fragment into public mutable fields, with no locking or
 * validation.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.List;

/**
 * What goes into one fragment: its samples, its time range and the read-ahead fragments (all times are
 * multiplied by timescale on output; 100 ns units when timescale is 1).
 */
public class SmoothStreamingFragmentWriterMedia
{
	/**
	 * Null until the caller assigns the sample list.
	 */
	public List<SmoothStreamingMediaPacket> packets = null;
	public long startTimecode = 0;
	public long duration = 0;
	public long lastTimecode = 0;
	/**
	 * Defaults are a timescale of 1, sequence number 1 and track id 1, so a caller that sets none
	 * of them still gets usable values.
	 */
	public long timescale = 1;
	public int sequenceNumber = 1;
	public int trackId = 1;
	public PlayReadySampleData playReadySampleData = null;
	public long[] readAheadStartTimes = null;
	public long[] readAheadDurations = null;
}
