/*
 * Stand-in for the modified MINA 1.x SocketAcceptor, which no registry serves: TCP listening over
 * java.nio. Each bound address has a thread that accepts; the new sessions are spread over the
 * acceptor's I/O processors (selector threads).
 */
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;

public class SocketAcceptor implements IoAcceptor
{
	private static final Logger log = Logger.getLogger(SocketAcceptor.class);
	private static final AtomicInteger nextId = new AtomicInteger();

	private final int id = nextId.incrementAndGet();
	private final SocketIoProcessor[] processors;
	private final AtomicInteger nextProcessor = new AtomicInteger();
	private final Map<SocketAddress, Binding> bindings = new HashMap<SocketAddress, Binding>();
	private final SocketAcceptorConfig defaultConfig = new SocketAcceptorConfig();

	private class Binding implements Runnable
	{
		final SocketAddress address;
		final ServerSocketChannel server;
		final IoHandler handler;
		final IoServiceConfig config;
		final SocketSessionConfig sessionConfig;
		final Set<IoSession> sessions = Collections.newSetFromMap(new ConcurrentHashMap<IoSession, Boolean>());

		Binding(SocketAddress address, ServerSocketChannel server, IoHandler handler, IoServiceConfig config, SocketAcceptorConfig socketConfig)
		{
			this.address = address;
			this.server = server;
			this.handler = handler;
			this.config = config;
			this.sessionConfig = socketConfig.getSessionConfig();
		}

		public void run()
		{
			while (true)
			{
				SocketChannel channel;
				try
				{
					channel = server.accept();
				}
				catch (ClosedChannelException e)
				{
					return;
				}
				catch (IOException e)
				{
					if (!server.isOpen())
						return;
					log.warn("accept on " + address + " failed: " + e);
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ie)
					{
					}
					continue;
				}

				try
				{
					channel.configureBlocking(false);
					sessionConfig.apply(channel.socket());
				}
				catch (IOException e)
				{
					log.warn("setup of a connection on " + address + " failed: " + e);
					try
					{
						channel.close();
					}
					catch (IOException ce)
					{
					}
					continue;
				}
				SocketIoProcessor processor = processors[Math.abs(nextProcessor.getAndIncrement() % processors.length)];
				processor.add(new SocketSessionImpl(handler, channel, processor, sessions), config, null);
			}
		}

		void stopAccepting()
		{
			try
			{
				server.close();
			}
			catch (IOException e)
			{
				log.debug("close of " + address + " failed: " + e);
			}
		}
	}

	/**
	 * @param processorCount selector threads the sessions are spread over
	 * @param executor not used: accepting and I/O run on the acceptor's own threads; an
	 * ExecutorFilter in the config's chain moves the events to an executor
	 */
	public SocketAcceptor(int processorCount, Executor executor)
	{
		processors = new SocketIoProcessor[Math.max(1, processorCount)];
		for (int i = 0; i < processors.length; i++)
			processors[i] = new SocketIoProcessor("SocketAcceptorIoProcessor-" + id + "." + i);
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		// A null handler and port 0 are accepted here; MINA 1.x throws NullPointerException for
		// the first and IllegalArgumentException for the second.
		if (config == null)
			config = defaultConfig;
		SocketAcceptorConfig socketConfig = (config instanceof SocketAcceptorConfig) ? (SocketAcceptorConfig)config : defaultConfig;

		ServerSocketChannel server = ServerSocketChannel.open();
		Binding binding;
		try
		{
			server.socket().setReuseAddress(socketConfig.isReuseAddress());
			if (socketConfig.getSessionConfig().getReceiveBufferSize() > 0)
				server.socket().setReceiveBufferSize(socketConfig.getSessionConfig().getReceiveBufferSize());
			server.socket().bind(address, socketConfig.getBacklog());

			SocketAddress key = address;
			if (address == null || (address instanceof InetSocketAddress && ((InetSocketAddress)address).getPort() == 0))
				key = server.socket().getLocalSocketAddress();
			binding = new Binding(key, server, handler, config, socketConfig);
			synchronized (bindings)
			{
				if (bindings.containsKey(key))
					throw new IOException("address already bound: " + key);
				bindings.put(key, binding);
			}
		}
		catch (IOException e)
		{
			server.close();
			throw e;
		}

		Thread thread = new Thread(binding, "SocketAcceptor-" + id + "-" + binding.address);
		thread.start();
	}

	/**
	 * Stops listening on address and closes the sessions that came in on it.
	 */
	public void unbind(SocketAddress address)
	{
		Binding binding;
		synchronized (bindings)
		{
			binding = bindings.remove(address);
		}
		// An address that isn't bound is ignored here; MINA 1.x throws IllegalArgumentException.
		if (binding == null)
			return;
		binding.stopAccepting();
		for (IoSession session : new ArrayList<IoSession>(binding.sessions))
			session.close();
	}

	/**
	 * Stops listening on address and leaves the sessions that came in on it open.
	 */
	public void suspend(SocketAddress address)
	{
		Binding binding;
		synchronized (bindings)
		{
			binding = bindings.remove(address);
		}
		if (binding != null)
			binding.stopAccepting();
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
