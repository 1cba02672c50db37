/*
 * Pairs a MINA DatagramConnector running on the virtual host's transport thread pool with its own
 * session recycler; build instances through newInstance, because the no-argument constructor
 * leaves the connector null and getConnector then returns null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private ExpiringSessionRecycler recycler = new ExpiringSessionRecycler(0);

	public UDPTransportUnicastConnector()
	{

	}

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector connector = new UDPTransportUnicastConnector();
		ThreadPool threadPool = vhost.getTransportThreadPool();
		// The executor comes from the vhost's transport pool, so every connector built for that
		// vhost draws threads from the same pool.
		connector.connector = new DatagramConnector(threadPool.getExecutor());
		connector.recycler = new ExpiringSessionRecycler(0);
		return connector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public ExpiringSessionRecycler getRecycler()
	{
		return recycler;
	}
}
