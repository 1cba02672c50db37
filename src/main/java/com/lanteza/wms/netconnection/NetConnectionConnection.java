/*
 * Lazily builds one socket connector and one configuration with the RTMP request decoder and
 * response encoder. All outgoing connections of the VHost share them. connect applies the timeout,
 * starts the connection and waits for the outcome, returning the session, or null when the
 * connection fails or throws.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * The connector a VHost opens its outgoing RTMP connections with; the sessions use the RTMP codec of
 * the server side.
 */
public class NetConnectionConnection
{
	private IVHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public NetConnectionConnection(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Built once on first use; the lock stops two threads from creating two connectors.
	 */
	private synchronized SocketConnector getConnector()
	{
		if (connector == null)
		{
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(new RtmpRequestDecoder());
			codecFactory.register(new RtmpResponseEncoder());
			connectorConfig = new SocketConnectorConfig();
			connectorConfig.getFilterChain().addLast("", new ProtocolCodecFilter(codecFactory));
			connector = new SocketConnector();
		}
		return connector;
	}

	/**
	 * Opens a session to host:port and returns it, or null when the connection fails.
	 */
	public IoSession connect(String host, int port, int connectTimeout, IoHandler handler)
	{
		try
		{
			SocketConnector socketConnector = getConnector();
			ConnectFuture future;
			// The configuration is shared, so setting the timeout and starting the connect happen
			// under one lock.
			synchronized (this)
			{
				// Milliseconds become whole seconds, at least 1: 2500 gives 2 and 500 gives 1. A
				// value of zero or less keeps whatever timeout an earlier call set.
				if (connectTimeout > 0)
					connectorConfig.setConnectTimeout(Math.max(1, connectTimeout / 1000));
				future = socketConnector.connect(new InetSocketAddress(host, port), handler, connectorConfig);
			}
			// Blocks the caller until the connect succeeds or fails.
			future.join();
			if (future.isConnected())
				return future.getSession();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn("NetConnectionConnection.connect[" + host + ":" + port + "]: " + e.toString());
		}
		return null;
	}
}
