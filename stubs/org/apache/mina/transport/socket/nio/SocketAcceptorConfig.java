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
	private boolean disconnectOnUnbind = true;

	@Override
	public SocketSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getBacklog()
	{
		return backlog;
	}

	public void setBacklog(int backlog)
	{
		this.backlog = backlog;
	}

	public boolean isDisconnectOnUnbind()
	{
		return disconnectOnUnbind;
	}

	/**
	 * Whether unbinding an address also closes the sessions that came in on it.
	 */
	public void setDisconnectOnUnbind(boolean disconnectOnUnbind)
	{
		this.disconnectOnUnbind = disconnectOnUnbind;
	}
}
