/*
 * Tracks sent pings by id until a reply or a timeout ends each one. Both paths go through
 * handleResult, which sets the round trip time on success and calls the ping's callback.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
	class PingHolder
	{
		/**
		 * PingTime is on the connection clock and is used for timeouts; sendTime is wall time and
		 * is used for the round trip.
		 */
		long pingTime = 0;
		long sendTime = 0;
		IModulePingResult result = null;
	}

	private Map<Integer, PingHolder> pings = new HashMap<Integer, PingHolder>();

	public synchronized boolean exists(int pingId)
	{
		return this.pings.containsKey(new Integer(pingId));
	}

	/*
	 * Records a ping sent at pingTime (milliseconds since the client connected)
	 */
	public synchronized void add(long pingTime, int pingId, IModulePingResult result)
	{
		PingHolder holder = new PingHolder();
		holder.pingTime = pingTime;
		holder.sendTime = System.currentTimeMillis();
		holder.result = result;
		this.pings.put(new Integer(pingId), holder);
	}

	public void handleResult(Client client, int pingId, boolean success)
	{
		PingHolder holder = null;
		synchronized(this)
		{
			// Removing under the lock means an id ends only once, so a late reply after a timeout
			// is ignored.
			holder = this.pings.remove(new Integer(pingId));
		}
		if (holder == null)
			return;

		if (success)
			client.setPingRoundTripTime(System.currentTimeMillis() - holder.sendTime);
		if (holder.result != null)
			holder.result.onResult(client, pingId, 0, success);
	}

	/*
	 * Fails the pings that waited longer than the client's ping timeout; currentTime is in milliseconds since the client connected
	 */
	public void checkPingTimeout(Client client, long currentTime)
	{
		int pingTimeout = client.getPingTimeout();
		// A timeout of zero or less turns timeouts off.
		if (pingTimeout <= 0)
			return;

		List<Integer> expired = new ArrayList<Integer>();
		synchronized(this)
		{
			for(Map.Entry<Integer, PingHolder> entry : this.pings.entrySet())
			{
				// The wait must be strictly longer: with pingTime 1000 and timeout 5000, a ping
				// expires at 6001, not at 6000.
				if (currentTime - entry.getValue().pingTime > pingTimeout)
					expired.add(entry.getKey());
			}
		}
		// Ids are gathered under the lock and handled afterwards, since handleResult takes the
		// lock and calls out.
		for(Integer pingId : expired)
			handleResult(client, pingId.intValue(), false);
	}
}
