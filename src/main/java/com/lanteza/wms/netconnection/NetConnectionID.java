/*
 * Hands out increasing ids under a lock; the first id is start + 1.
 */
package com.lanteza.wms.netconnection;

/**
 * Hands out the ids of a VHost's outgoing net connections.
 */
public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int start)
	{
		this.netConnectionId = start;
	}

	public synchronized int incNetConnectionID()
	{
		netConnectionId++;
		// Once the counter passes Integer.MAX_VALUE and turns negative, it restarts at 1, so ids
		// stay positive.
		if (netConnectionId <= 0)
			netConnectionId = 1;
		return netConnectionId;
	}
}
