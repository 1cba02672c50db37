/*
 * Gathers fragment views with a running byte total, plus a start time and a duration, and can
 * flatten them into one array. Adding another list appends the same fragment objects, which share
 * their buffers with whoever created them.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Sum of the lengths of the added fragments; only addPacketFragment changes it.
	 */
	private int size = 0;
	/**
	 * -1 until setStartTime is called; nothing in this class reads it.
	 */
	private long startTime = -1;
	private long duration = 0;

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		// Appends the other list's fragments by reference and in order, updating size through
		// addPacketFragment.
		for (RTPPacketFragment fragment : fragmentList.getFragmentsInternal())
			addPacketFragment(fragment);
	}

	public List<RTPPacketFragment> getFragments()
	{
		// Returns a copy, so callers cannot add fragments without updating size;
		// getFragmentsInternal returns the live list.
		return new ArrayList<RTPPacketFragment>(fragments);
	}

	public List<RTPPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		// Copies the fragments end to end; for example, lengths 3 and 5 give an 8 byte array in
		// which the second fragment starts at index 5.
		byte[] buffer = new byte[size];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return buffer;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
