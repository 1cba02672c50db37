/*
 * Keeps the socket settings of an RTP datagram socket in mutable fields that start with defaults.
 * configureSessionConfig copies four of them onto a MINA DatagramSessionConfig: the receive and
 * send buffer sizes, address reuse and the traffic class. The maximum packet size and the three
 * multicast settings are only stored here and handed back by their getters. No setter checks its
 * value, so a change reaches a session only if it is made before configureSessionConfig runs for
 * that session.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Socket settings of the RTP datagram sockets (incoming or outgoing).
 */
public class RTPUDPDatagramConfig
{
	/**
	 * Only the getter reads this field, and configureSessionConfig does not apply it.
	 */
	private int datagramMaximumPacketSize = 1500;
	/**
	 * Both buffer sizes start at 65536 bytes. The operating system may round or cap the size that
	 * setReceiveBufferSize or setSendBufferSize asks for.
	 */
	private int receiveBufferSize = 65536;
	private int sendBufferSize = 65536;
	/**
	 * 0 asks for no special IP traffic class. Any other int is passed on without a check.
	 */
	private int trafficClass = 0;
	private boolean reuseAddress = true;
	/**
	 * Nothing in this class reads the three multicast fields. They only go in and out through the
	 * accessors.
	 */
	private int multicastTimeout = 50;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;

	/**
	 * Applies the buffer sizes, address reuse and traffic class to a datagram session.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		// The values are read at the time of the call, so later setter calls do not change a
		// session that has already been configured.
		sessionConfig.setReceiveBufferSize(receiveBufferSize);
		sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setReuseAddress(reuseAddress);
		sessionConfig.setTrafficClass(trafficClass);
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}
}
