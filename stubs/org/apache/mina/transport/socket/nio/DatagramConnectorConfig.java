/*
 * Stand-in for the modified MINA 1.x DatagramConnectorConfig, which no registry serves: filters,
 * socket options and session expiry of UDP connects.
 */
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoServiceConfig;

public class DatagramConnectorConfig extends IoServiceConfig
{
	private DatagramSessionConfig sessionConfig = new DatagramSessionConfig();
	private ExpiringSessionRecycler sessionRecycler = new ExpiringSessionRecycler(0);

	@Override
	public DatagramSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	/**
	 * Package-private here; MINA 1.x's getSessionRecycler is public.
	 */
	ExpiringSessionRecycler getSessionRecycler()
	{
		return sessionRecycler;
	}

	public void setSessionRecycler(ExpiringSessionRecycler sessionRecycler)
	{
		this.sessionRecycler = sessionRecycler;
	}
}
