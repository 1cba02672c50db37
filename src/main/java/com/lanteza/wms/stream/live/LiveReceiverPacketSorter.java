/*
 * One queue ordered by absolute timecode holds all three packet types, under the sorter's lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts live packets that arrive out of order back in timecode order: each packet is held for a
 * sort window after its arrival, in timecode order, and handed on once the window has passed.
 */
public class LiveReceiverPacketSorter
{
	class SortEntry
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortEntry(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private LinkedList<SortEntry> entries = new LinkedList<SortEntry>();

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		long timecode = packet.getAbsTimecode();
		// Walks back from the tail to the last entry whose timecode is not greater, and inserts
		// right after it; equal timecodes keep arrival order.
		ListIterator<SortEntry> iter = entries.listIterator(entries.size());
		while (iter.hasPrevious())
		{
			SortEntry entry = iter.previous();
			if (entry.packet.getAbsTimecode() <= timecode)
			{
				// Example: 100, 200, 300 and a new 250: the walk stops at 200, next() steps back
				// over it, and add places 250 before 300. With no smaller entry the packet goes
				// first.
				iter.next();
				break;
			}
		}
		iter.add(new SortEntry(packet, arrivalTime));
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	/**
	 * Removes and returns, in timecode order, the packets at the head that arrived at least
	 * sortWindow milliseconds before now.
	 */
	public synchronized List<AMFPacket> getPackets(long now, int sortWindow)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (!entries.isEmpty())
		{
			SortEntry entry = entries.getFirst();
			// Only the head is tested, so an entry that has waited long enough still waits behind
			// a newer head: with now 1000 and window 200, a head that arrived at 850 holds
			// everything.
			if (now - entry.arrivalTime < sortWindow)
				break;
			entries.removeFirst();
			ret.add(entry.packet);
		}
		return ret;
	}

	public synchronized int size()
	{
		return entries.size();
	}
}
