/*
 * Keeps one shared, synchronized record of the UDP ports in use, so that each port pair has one
 * owner at a time. Pool pairs are found by a scan that resumes after the last pair handed out.
 * Pairs asked for by number skip the scan and only check that both ports are free. Either kind of
 * pair goes back through releasePortPair.
 */
package com.lanteza.wms.transport.udp;

import java.util.HashSet;
import java.util.Set;

/**
 * The server's pool of UDP port pairs (an even RTP port and the RTCP port above it): ports handed out
 * from the pool are auto assigned, ports asked for by number are reserved as they are.
 */
public class UDPPortManager
{
	public static final int PORTSTART = 6970;
	public static final int PORTEND = 9999;

	private static UDPPortManager instance = new UDPPortManager();

	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private int nextPort = PORTSTART;

	public static UDPPortManager getInstance()
	{
		return instance;
	}

	/**
	 * Hands out the next free pair from the pool; -1 when the pool is used up.
	 */
	public synchronized int acquirePortPair()
	{
		// The scan resumes at nextPort and wraps to 6970 after the pair 9998/9999. A pair is
		// skipped if either of its ports is held, so reserving 7001 by number blocks both 7000 and
		// 7002.
		int count = (PORTEND - PORTSTART) / 2;
		for (int i = 0; i < count; i++)
		{
			int port = nextPort;
			nextPort += 2;
			if (nextPort + 1 > PORTEND)
				nextPort = PORTSTART;
			if (!usedPorts.contains(port) && !usedPorts.contains(port + 1))
			{
				usedPorts.add(port);
				usedPorts.add(port + 1);
				autoAssignedPorts.add(port);
				autoAssignedPorts.add(port + 1);
				return port;
			}
		}
		return -1;
	}

	/**
	 * Reserves the pair starting at port; -1 when one of the two ports is in use.
	 */
	public synchronized int acquirePortPair(int port)
	{
		if (port <= 0 || usedPorts.contains(port) || usedPorts.contains(port + 1))
			return -1;
		usedPorts.add(port);
		usedPorts.add(port + 1);
		return port;
	}

	public synchronized void releasePortPair(int port)
	{
		usedPorts.remove(port);
		usedPorts.remove(port + 1);
		autoAssignedPorts.remove(port);
		autoAssignedPorts.remove(port + 1);
	}

	public synchronized boolean isPortAutoAssigned(int port)
	{
		return autoAssignedPorts.contains(port);
	}
}
