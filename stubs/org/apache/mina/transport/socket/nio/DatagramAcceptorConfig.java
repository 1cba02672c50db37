/*
 * Stand-in for the modified MINA 1.x DatagramAcceptorConfig, which no registry serves: filters,
 * socket options and session expiry of one UDP bind.
 */
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoServiceConfig;

public class DatagramAcceptorConfig extends IoServiceConfig
{
	private DatagramSessionConfig sessionConfig = new DatagramSessionConfig();
	private ExpiringSessionRecycler sessionRecycler = new ExpiringSessionRecycler(60);
	private boolean disconnectOnUnbind = true;

	@Override
	public DatagramSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	ExpiringSessionRecycler getSessionRecycler()
	{
		return sessionRecycler;
	}

	public void setSessionRecycler(ExpiringSessionRecycler sessionRecycler)
	{
		this.sessionRecycler = sessionRecycler;
	}

	/**
	 * Package-private here, while MINA 1.x makes isDisconnectOnUnbind public.
	 */
	boolean isDisconnectOnUnbind()
	{
		return disconnectOnUnbind;
	}

	/**
	 * Whether unbinding the address also closes its sessions.
	 */
	public void setDisconnectOnUnbind(boolean disconnectOnUnbind)
	{
		this.disconnectOnUnbind = disconnectOnUnbind;
	}
}
