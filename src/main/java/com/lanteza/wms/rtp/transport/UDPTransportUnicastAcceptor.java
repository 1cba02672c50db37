/*
 * Pairs a MINA DatagramAcceptor running on the virtual host's transport thread pool with its own
 * session recycler; build instances through newInstance, because the no-argument constructor
 * leaves the acceptor null and getAcceptor then returns null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private ExpiringSessionRecycler recycler = new ExpiringSessionRecycler(0);

	public UDPTransportUnicastAcceptor()
	{

	}

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor acceptor = new UDPTransportUnicastAcceptor();
		ThreadPool threadPool = vhost.getTransportThreadPool();
		acceptor.acceptor = new DatagramAcceptor(threadPool.getExecutor());
		// Replaces the recycler created by the field initializer, so each instance returned here
		// holds a separate one.
		acceptor.recycler = new ExpiringSessionRecycler(0);
		return acceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public ExpiringSessionRecycler getRecycler()
	{
		return recycler;
	}
}
