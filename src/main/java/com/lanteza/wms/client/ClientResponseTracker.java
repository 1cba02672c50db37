/*
 * Counts the bytes queued for a client and those still unsent. It also keeps a packet count and a
 * free keyed info map, each behind the tracker's lock.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;

	public synchronized void putInfo(String key, Object value)
	{
		this.info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return this.info.get(key);
	}

	public synchronized long incTotalSize(long len)
	{
		// Raises both the total and the remaining count, and returns the new total.
		this.size += len;
		this.remaining += len;
		return this.size;
	}

	public synchronized void decRemaingSize(long len)
	{
		this.remaining -= len;
	}

	public synchronized long getRemaining()
	{
		return this.remaining;
	}

	public synchronized long getSize()
	{
		return this.size;
	}

	public synchronized long getSent()
	{
		// After incTotalSize(1000) and decRemaingSize(400), size is 1000, remaining is 600 and
		// sent is 400.
		return this.size - this.remaining;
	}

	public synchronized void incPacketCount()
	{
		this.packetCount++;
	}

	public synchronized void decPacketCount()
	{
		this.packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return this.packetCount;
	}
}
