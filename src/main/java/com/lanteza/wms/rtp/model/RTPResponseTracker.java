/*
 * Every method locks the tracker, so the side that queues data and the side that writes it can
 * update the counts from different threads.
 */
package com.lanteza.wms.rtp.model;

/**
 * Counts the bytes and packets of one RTSP response while they are queued and written.
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until they are set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Adds to both the total and the remaining count, so remaining is what was queued but not yet
	 * passed to decRemaingSize: queuing 100 then 50 and writing 120 leaves total 150 and remaining
	 * 30.
	 */
	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized long getTotalSize()
	{
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
