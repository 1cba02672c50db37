/*
 * Stand-in for the modified MINA 1.x SocketSessionConfig, which no registry serves: the TCP
 * socket options given to each new socket session (values below 0 leave the system default).
 */
package org.apache.mina.transport.socket.nio;

import java.net.Socket;
import java.net.SocketException;

import org.apache.mina.common.IoSessionConfig;

public class SocketSessionConfig implements IoSessionConfig
{
	private boolean reuseAddress = true;
	private boolean keepAlive = false;
	private boolean oobInline = false;
	private boolean tcpNoDelay = false;
	private int soLinger = -1;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = -1;

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}

	int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	/**
	 * Sets these options on socket (reuse address only matters before a bind).
	 */
	void apply(Socket socket) throws SocketException
	{
		socket.setReuseAddress(reuseAddress);
		socket.setKeepAlive(keepAlive);
		socket.setOOBInline(oobInline);
		socket.setTcpNoDelay(tcpNoDelay);
		if (soLinger >= 0)
			socket.setSoLinger(true, soLinger);
		if (receiveBufferSize > 0)
			socket.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			socket.setSendBufferSize(sendBufferSize);
		if (trafficClass >= 0)
		{
			try
			{
				socket.setTrafficClass(trafficClass);
			}
			catch (SocketException e)
			{
				// not every system lets the traffic class be set
			}
		}
	}
}
