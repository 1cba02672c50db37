/*
 * Holds a fragment while it is being filled, in public mutable fields with no locking.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment being filled: its samples and, once ended, its duration (100 ns units).
 */
public class SmoothStreamingPendingFragment
{
	/**
	 * -1 marks an id or start time that has not been assigned yet.
	 */
	public long fragmentId = -1;
	public long startTime = -1;
	public long duration = 0;
	public long size = 0;
	/**
	 * Created empty, so samples can be appended at once.
	 */
	public List<SmoothStreamingMediaPacket> frames = new ArrayList<SmoothStreamingMediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
