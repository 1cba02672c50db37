/*
 * Adapts an RTPUDPListener to IUDPTransportSession: write passes to the listener and does nothing
 * until init has supplied one.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession {

	private RTPUDPListener listener = null;
	
	public void init(RTPUDPListener inListener)
	{
		listener = inListener;
	}
	
	@Override
	public void write(byte[] data, int offset, int length, SocketAddress addr) {
		if (listener != null)
			listener.write(data, offset, length, addr);
		
	}

}
