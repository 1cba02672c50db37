/*
 * Stand-in for the modified MINA 1.x DatagramAcceptor, which no registry serves: UDP binds over
 * java.nio, served by one selector thread; each peer heard on a bound address gets a
 * DatagramSessionImpl.
 */
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.transport.socket.nio.support.DatagramIoProcessor;

public class DatagramAcceptor implements IoAcceptor
{
	private static final AtomicInteger nextId = new AtomicInteger();

	private final DatagramIoProcessor processor = new DatagramIoProcessor("DatagramAcceptor-" + nextId.incrementAndGet());
	private final Map<SocketAddress, Binding> bindings = new HashMap<SocketAddress, Binding>();
	private final DatagramAcceptorConfig defaultConfig = new DatagramAcceptorConfig();

	private static class Binding
	{
		final DatagramIoProcessor.Endpoint endpoint;
		final boolean disconnectOnUnbind;

		Binding(DatagramIoProcessor.Endpoint endpoint, boolean disconnectOnUnbind)
		{
			this.endpoint = endpoint;
			this.disconnectOnUnbind = disconnectOnUnbind;
		}
	}

	/**
	 * @param executor not used: I/O runs on the acceptor's own thread; an ExecutorFilter in the
	 * config's chain moves the events to an executor
	 */
	public DatagramAcceptor(Executor executor)
	{
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		if (config == null)
			config = defaultConfig;
		DatagramAcceptorConfig datagramConfig = (config instanceof DatagramAcceptorConfig) ? (DatagramAcceptorConfig)config : defaultConfig;

		DatagramChannel channel = DatagramChannel.open();
		DatagramIoProcessor.Endpoint endpoint;
		try
		{
			datagramConfig.getSessionConfig().apply(channel.socket());
			channel.socket().bind(address);
			channel.configureBlocking(false);

			SocketAddress key = address;
			if (address == null || (address instanceof InetSocketAddress && ((InetSocketAddress)address).getPort() == 0))
				key = channel.socket().getLocalSocketAddress();
			ExpiringSessionRecycler recycler = datagramConfig.getSessionRecycler();
			endpoint = new DatagramIoProcessor.Endpoint(channel, handler, config, recycler, true, null);
			synchronized (bindings)
			{
				if (bindings.containsKey(key))
					throw new IOException("address already bound: " + key);
				bindings.put(key, new Binding(endpoint, datagramConfig.isDisconnectOnUnbind()));
			}
		}
		catch (IOException e)
		{
			channel.close();
			throw e;
		}
		processor.register(endpoint, null);
	}

	public void unbind(SocketAddress address)
	{
		Binding binding;
		synchronized (bindings)
		{
			binding = bindings.remove(address);
		}
		// An address that isn't bound is ignored here; MINA 1.x throws IllegalArgumentException.
		if (binding != null)
			processor.unregister(binding.endpoint, binding.disconnectOnUnbind);
	}

	public void unbindAll()
	{
		List<SocketAddress> addresses;
		synchronized (bindings)
		{
			addresses = new ArrayList<SocketAddress>(bindings.keySet());
		}
		for (SocketAddress address : addresses)
			unbind(address);
	}

	public Set<SocketAddress> getManagedServiceAddresses()
	{
		synchronized (bindings)
		{
			return new HashSet<SocketAddress>(bindings.keySet());
		}
	}
}
