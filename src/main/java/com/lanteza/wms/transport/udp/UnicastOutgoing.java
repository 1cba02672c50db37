/*
 * Outgoing unicast UDP transport class with no fields or methods.
 */
package com.lanteza.wms.transport.udp;

public class UnicastOutgoing
{
}
