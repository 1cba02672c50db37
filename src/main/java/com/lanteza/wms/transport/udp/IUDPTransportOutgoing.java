/*
 * Outgoing UDP transport type with no methods; outgoing connections hold one as their parent.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoing
{
}
