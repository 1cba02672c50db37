/*
 * Record of one port bound on a MINA DatagramAcceptor: the owning UnicastIncoming, the acceptor,
 * the connector index and the handler adapter.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A port bound by UnicastIncoming on one of its acceptors.
 */
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * The address is read from the handler adapter, so handlerAdapter must be set before
	 * getAddress is called.
	 */
	public InetSocketAddress getAddress()
	{
		return handlerAdapter.getAddress();
	}
}
