/*
 * Contract for an incoming UDP transport: init takes a connector count and a VHost, and bind
 * listens on a host and port for a message handler, returning the connection that unbind later
 * takes back.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int maxConnectors, IVHost vhost);

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String hostname, int port);

	public void unbind(IUDPTransportIncomingConnection transportConnection);
}
