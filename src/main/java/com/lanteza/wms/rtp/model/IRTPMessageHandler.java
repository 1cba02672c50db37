/*
 * Receives one datagram as a byte range together with its sender address; RTPPort calls it for
 * each incoming message.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress srcAddress, byte[] message, int messageOffset, int messageSize);
}
