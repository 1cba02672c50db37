/*
 * Stand-in for the modified MINA 1.x SocketConnector, which no registry serves: TCP connects over
 * java.nio. The connect itself runs on a thread of its own, the connected session on the
 * connector's I/O processor (selector thread).
 */
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;

public class SocketConnector
{
	private static final AtomicInteger nextId = new AtomicInteger();

	private final int id = nextId.incrementAndGet();
	private final SocketConnectorConfig defaultConfig = new SocketConnectorConfig();
	private final SocketIoProcessor processor = new SocketIoProcessor("SocketConnectorIoProcessor-" + id);

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	/**
	 * Connects to address from localAddress (any when null). The future gets the session once
	 * it is open, or the exception the connect failed with.
	 */
	public ConnectFuture connect(final SocketAddress address, final SocketAddress localAddress, final IoHandler handler, IoServiceConfig config)
	{
		final IoServiceConfig sessionsConfig = (config == null) ? defaultConfig : config;
		final SocketConnectorConfig socketConfig = (sessionsConfig instanceof SocketConnectorConfig) ? (SocketConnectorConfig)sessionsConfig : defaultConfig;
		final ConnectFuture future = new ConnectFuture();

		Runnable connect = new Runnable()
		{
			public void run()
			{
				SocketChannel channel = null;
				try
				{
					channel = SocketChannel.open();
					socketConfig.getSessionConfig().apply(channel.socket());
					if (localAddress != null)
						channel.socket().bind(localAddress);
					int timeout = socketConfig.getConnectTimeout();
					channel.socket().connect(address, timeout > 0 ? timeout * 1000 : 0);
					channel.configureBlocking(false);
				}
				catch (Exception e)
				{
					if (channel != null)
					{
						try
						{
							channel.close();
						}
						catch (IOException ce)
						{
						}
					}
					future.setException(e);
					return;
				}
				processor.add(new SocketSessionImpl(handler, channel, processor, null), sessionsConfig, future);
			}
		};

		Thread thread = new Thread(connect, "SocketConnector-" + id + "-" + address);
		thread.setDaemon(true);
		thread.start();
		return future;
	}
}
