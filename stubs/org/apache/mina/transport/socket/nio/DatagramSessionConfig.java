/*
 * Stand-in for the modified MINA 1.x DatagramSessionConfig, which no registry serves: the UDP
 * socket options of a datagram bind or connect (values below 0 leave the system default).
 */
package org.apache.mina.transport.socket.nio;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.mina.common.IoSessionConfig;

public class DatagramSessionConfig implements IoSessionConfig
{
	private boolean reuseAddress = false;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = -1;

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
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
	 * Sets these options on socket, before it is bound.
	 */
	void apply(DatagramSocket socket) throws SocketException
	{
		socket.setReuseAddress(reuseAddress);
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
