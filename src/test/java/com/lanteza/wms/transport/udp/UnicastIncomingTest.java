/*
 * Checks that binding the UDP unicast listener to a port another socket already holds returns null
 * and leaves the connection count at zero. The vhost is a dynamic proxy that answers only
 * getTransportThreadPool, returning null for every other call. The pool is built after the proxy
 * and handed back to it through a one-slot array.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.SocketAddress;

import org.junit.Test;

public class UnicastIncomingTest
{
	/**
	 * A handler that does nothing, needed only as the bind argument.
	 */
	static class Handler implements IUDPMessageHandler
	{
		public void handleMessage(SocketAddress address, Object message)
		{
		}

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}

	// a port that is already in use can't be bound, so no connection is handed back or counted
	@Test
	public void bindOnBusyPortReturnsNoConnection() throws Exception
	{
		// The lambda can only capture an effectively final variable, and the pool's constructor
		// needs the vhost, so the array lets the pool be filled in after the proxy exists.
		ThreadPool[] pool = new ThreadPool[1];
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class},
			(proxy, method, args) -> method.getName().equals("getTransportThreadPool") ? pool[0] : null);
		pool[0] = new ThreadPool(vhost, "transport");
		pool[0].init(1);
		// Port 0 lets the system choose a free port, which this socket then keeps busy for the
		// bind attempt.
		DatagramSocket busy = new DatagramSocket(0);
		try
		{
			UnicastIncoming incoming = new UnicastIncoming();
			incoming.init(2, vhost);
			assertNull(incoming.bind(null, new Handler(), null, busy.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			// Runs even when an assert fails, so the port and the pool's thread are released.
			busy.close();
			pool[0].terminate();
		}
	}
}
