/*
 * Each connect call builds a fresh socket config from the vhost's media caster host port settings,
 * while all calls share one lazily made SocketConnector; the caller's thread waits until the
 * attempt ends.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * Opens the TCP connections of the media casters of a virtual host, with the host's media caster
 * socket settings.
 */
public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Synchronized so racing first callers still create only one connector.
	 */
	private final synchronized SocketConnector getConnector()
	{
		if (connector == null)
			connector = new SocketConnector();
		return connector;
	}

	/**
	 * Connects to ip:port (timeout in seconds); returns the session or null.
	 */
	public IoSession connect(IoHandlerAdapter handler, String ip, int port, int connectTimeout)
	{
		IoSession session = null;
		try
		{
			SocketConnectorConfig connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
			// A timeout of 0 or less keeps whatever the vhost settings configured.
			if (connectTimeout > 0)
				connectorConfig.setConnectTimeout(connectTimeout);

			ConnectFuture connectFuture = getConnector().connect(new InetSocketAddress(ip, port), handler, connectorConfig);
			// Blocks the calling thread until the connect attempt completes.
			connectFuture.join();
			session = connectFuture.getSession();
		}
		catch (Exception e)
		{
			// Any exception is logged with the target address and turns into a null session.
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error("MediaCasterConnection.connect["+ip+":"+port+"]: "+e.toString());
			session = null;
		}
		return session;
	}
}
