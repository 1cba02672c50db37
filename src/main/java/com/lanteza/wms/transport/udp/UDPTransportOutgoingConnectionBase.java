/*
 * Base for outgoing UDP connections: it keeps the owning transport, a multicast flag, and an open
 * flag that starts true and that close clears; subclasses do the sending.
 */
package com.lanteza.wms.transport.udp;

/**
 * An outgoing UDP connection of an IUDPTransportOutgoing.
 */
public abstract class UDPTransportOutgoingConnectionBase
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	protected boolean isOpen = true;

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public synchronized boolean isOpen()
	{
		return isOpen;
	}

	public synchronized void close()
	{
		isOpen = false;
	}

	public abstract void sendMessage(byte[] data, int startPos, int length);
}
