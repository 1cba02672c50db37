/*
 * Gets events from the multicast listeners: sessionOpened before datagrams arrive through
 * handleMessage, and sessionClosed once the binding ends.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void handleMessage(SocketAddress address, Object message);

	public void sessionOpened(IUDPTransportSession session);

	public void sessionClosed(IUDPTransportSession session);
}
