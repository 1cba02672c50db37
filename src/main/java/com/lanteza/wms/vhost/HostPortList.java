/*
 * Keeps host ports in the order they were added, under the object's lock. getHostPorts returns a
 * copy of the list, so a caller can iterate it while others add; the HostPort objects in it are
 * still shared.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		this.hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(this.hostPorts);
	}
}
