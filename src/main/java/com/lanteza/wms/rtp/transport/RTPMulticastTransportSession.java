/*
 * Wraps an RTPMulticastListener so a message handler can send datagrams through it; writes made
 * before init are silently dropped.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession {

	private RTPMulticastListener listener = null;
	
	public RTPMulticastTransportSession() {
		
	}

	public void init(RTPMulticastListener listener) {
		this.listener = listener;
	}
	
	public void write(byte[] buffer, int offset, int len, SocketAddress destination) {
		if (listener!=null)
			listener.write(buffer, offset, len, destination);
	}

}
