/*
 * Stand-in for the modified MINA 1.x SocketConnectorConfig, which no registry serves: filters,
 * connect timeout and session options of TCP connects.
 */
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;

public class SocketConnectorConfig extends IoServiceConfig
{
	private SocketSessionConfig sessionConfig = new SocketSessionConfig();
	private int connectTimeout = 60;

	@Override
	public SocketSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	/**
	 * Connect timeout in seconds.
	 */
	int getConnectTimeout()
	{
		return connectTimeout;
	}

	/**
	 * Connect timeout in seconds; 0 or less waits as long as the system does.
	 */
	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}
}
