/*
 * Stand-in for the modified MINA 1.x DatagramConnector, which no registry serves: UDP "connects"
 * over java.nio (a channel bound to a local address and, when a remote address is given,
 * connected to it), served by one selector thread; each connect has one DatagramSessionImpl.
 */
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.support.DatagramIoProcessor;

public class DatagramConnector
{
	private static final AtomicInteger nextId = new AtomicInteger();

	private final DatagramIoProcessor processor = new DatagramIoProcessor("DatagramConnector-" + nextId.incrementAndGet());
	private final DatagramConnectorConfig defaultConfig = new DatagramConnectorConfig();

	/**
	 * @param executor not used: I/O runs on the connector's own thread; an ExecutorFilter in the
	 * config's chain moves the events to an executor
	 */
	public DatagramConnector(Executor executor)
	{
	}

	/**
	 * Opens a channel bound to localAddress (any when null) and connected to address (not
	 * connected when null: the session then answers the last sender). Returns once the session
	 * is open.
	 *
	 * @throws RuntimeIOException when the channel cannot be bound or connected
	 */
	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		// A null address is accepted here as an unconnected channel; MINA 1.x throws
		// NullPointerException for it.
		if (config == null)
			config = defaultConfig;
		DatagramConnectorConfig datagramConfig = (config instanceof DatagramConnectorConfig) ? (DatagramConnectorConfig)config : defaultConfig;

		DatagramChannel channel = null;
		try
		{
			channel = DatagramChannel.open();
			datagramConfig.getSessionConfig().apply(channel.socket());
			channel.socket().bind(localAddress);
			if (address != null)
				channel.connect(address);
			channel.configureBlocking(false);
		}
		catch (IOException e)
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
			// Failures are thrown here, unlike MINA 1.x, which returns a future already failed
			// with the IOException.
			throw new RuntimeIOException("datagram connect " + localAddress + " -> " + address + " failed: " + e, e);
		}

		ConnectFuture future = new ConnectFuture();
		DatagramIoProcessor.Endpoint endpoint = new DatagramIoProcessor.Endpoint(channel, handler, config, datagramConfig.getSessionRecycler(), false, address);
		processor.register(endpoint, future);
		return future;
	}
}
