/*
 * Keeps an append-only log of one track's repeater events, each given the next sequence number.
 * Readers fetch everything from a sequence onward, and trim removes whole fragments from the head.
 * All access synchronizes on a lock object supplied by the caller, which can be shared with other
 * structures.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater events of one track (8 audio, 9 video), numbered in order, trimmed to a window of fragments.
 */
public class SmoothStreamingRepeaterList
{
	/**
	 * Supplied by the constructor and never replaced; it must be non-null, or every synchronized
	 * block throws.
	 */
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			// Sequence numbers start at 0 and always increase. Trimming never resets them, so a
			// reader can resume from the last sequence it saw plus one.
			repeaterHolder.setSequence(nextSequence);
			nextSequence++;
			items.add(repeaterHolder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			int size = items.size();
			// -1 when the list is empty, including after a trim has removed everything.
			return size > 0 ? items.get(size - 1).getSequence() : -1;
		}
	}

	// all items when sequence is negative, else the items from that sequence on
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long sequence)
	{
		synchronized(lock)
		{
			if (sequence < 0)
			{
				// A negative sequence returns the whole log, for a reader with no position yet.
				repeaterItems.addAll(items);
				return;
			}
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getSequence() >= sequence)
					repeaterItems.add(item);
			}
		}
	}

	/**
	 * Drops the oldest fragments (all their events) while at least minFragmentCount ended fragments covering
	 * targetDuration (milliseconds) stay, and only fragments that end before trimTimecode (100 ns units, -1: any).
	 */
	public void trim(int minFragmentCount, int targetDuration, long trimTimecode)
	{
		synchronized(lock)
		{
			List<long[]> ended = new ArrayList<long[]>();
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATERTYPE_END)
					ended.add(new long[] {item.getFragmentId(), item.getStartTime(), item.getEndTime()});
			}

			// The target is converted from milliseconds to 100 ns units; 10,000 ms becomes
			// 100,000,000.
			long target = targetDuration * 10000L;
			int removeCount = 0;
			// Example: minFragmentCount 2, a 10 s target, and ended fragments 0–4, 4–8, 8–12 and
			// 12–16 s. The first fragment is dropped because 16 − 4 = 12 s. The next check gives
			// 16 − 8 = 8 s, below the target, so the loop stops with removeCount 1.
			while (ended.size() - removeCount > minFragmentCount)
			{
				long[] first = ended.get(removeCount);
				long[] second = ended.get(removeCount + 1);
				long[] last = ended.get(ended.size() - 1);
				if (last[2] - second[1] < target)
					break;
				// With a trim timecode set, a fragment that ends after it is kept, along with
				// everything after it.
				if (trimTimecode >= 0 && first[2] > trimTimecode)
					break;
				removeCount++;
			}

			if (removeCount <= 0)
				return;

			// Removes head events up to the start event of the first kept fragment. This includes
			// any events of fragments that never ended.
			long keepFragmentId = ended.get(removeCount)[0];
			while (items.size() > 0)
			{
				SmoothStreamingRepeaterHolder item = items.get(0);
				if (item.getFragmentId() == keepFragmentId && item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATERTYPE_START)
					break;
				items.remove(0);
			}
		}
	}
}
