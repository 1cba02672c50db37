/*
 * Declares a UDP endpoint manager: bind opens an endpoint for a handler and returns an address of
 * the kind unbind takes. The other methods carry the shared RTP context, the multicast TTL and
 * interface, a logging label and packet counts per address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddress, int bindPort, String connectAddress, int connectPort, int direction);

	public void unbind(InetSocketAddress bindAddress);

	public void unbindAll();

	public void copyContext(IUDPTransport sourceUDPTransport);

	public RTPContext getRTPContext();

	public void setRTPContext(RTPContext rtpContext);

	public void setTimeToLive(int ttl);

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public String getLoggingContextStr();

	public void setLoggingContextStr(String loggingContextStr);

	public long getReceivedPacketCount(InetSocketAddress sourceAddress);

	public long getSentPacketCount(InetSocketAddress sourceAddress);
}
