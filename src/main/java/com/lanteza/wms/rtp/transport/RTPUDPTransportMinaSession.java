/*
 * Wraps a MINA session and its RTPUDPHandler so callers can write datagrams through
 * IUDPTransportSession. Call init first, because write returns at once while session is null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession {

	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession inSession, RTPUDPHandler inUdpHandler)
	{
		session = inSession;
		udpHandler = inUdpHandler;
	}
	
	@Override
	public void write(byte[] data, int offset, int length, SocketAddress addr) {
		try
		{		
			if (session == null) return;
			// With a target address and a DatagramSessionImpl, the datagram goes to that address;
			// otherwise it goes out on the plain session write. The sent count rises only after
			// the write call returns, and exceptions are logged, not rethrown.
			if (addr != null && (session instanceof DatagramSessionImpl))
			{
				((DatagramSessionImpl) session).write(ByteBuffer.wrap(data, offset, length), addr);
			}
			else
			{
				session.write(ByteBuffer.wrap(data, offset, length));
			}
			if (udpHandler != null) udpHandler.incSentPacketCount();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(FileChunk.copyValueOf(-46 - -24, "") + e.toString());
			
		}		
	}

}
