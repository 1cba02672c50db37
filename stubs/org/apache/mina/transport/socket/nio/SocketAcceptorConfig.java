/*
 * Stand-in for the modified MINA 1.x SocketAcceptorConfig, which no registry serves: filters,
 * listen options and session options of one TCP bind.
 */
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoServiceConfig;

public class SocketAcceptorConfig extends IoServiceConfig
{
	private SocketSessionConfig sessionConfig = new SocketSessionConfig();
	private boolean reuseAddress = true;
	private int backlog = 50;

	@Override
	public SocketSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	/**
	 * Package-private here, like getBacklog; MINA 1.x makes both public.
	 */
	boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	int getBacklog()
	{
		return backlog;
	}

	public void setBacklog(int backlog)
	{
		this.backlog = backlog;
	}
}
