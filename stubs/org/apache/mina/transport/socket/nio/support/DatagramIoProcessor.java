/*
 * Part of the stand-in for the modified MINA 1.x datagram transport, which no registry serves: the
 * selector thread of a datagram acceptor or connector. A bound channel (acceptor) gets a session
 * for each peer it hears from; a connected channel (connector) has one session. Reads go through
 * the sessions' filter chains; the sessions' write queues are sent from this thread.
 */
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;

public class DatagramIoProcessor extends NioLoop
{
	private static final Logger log = Logger.getLogger(DatagramIoProcessor.class);

	private static final int MAX_DATAGRAM = 65536;
	private static final int MAX_READS_PER_KEY = 64;

	private final java.nio.ByteBuffer receiveBuffer = java.nio.ByteBuffer.allocateDirect(MAX_DATAGRAM);
	private final Set<DatagramSessionImpl> sessions = new HashSet<DatagramSessionImpl>();

	/**
	 * One datagram channel with its handler, config and sessions.
	 */
	public static class Endpoint
	{
		final DatagramChannel channel;
		final IoHandler handler;
		final IoServiceConfig config;
		final ExpiringSessionRecycler recycler;
		final boolean accepting;
		final SocketAddress remoteAddress;
		final Map<SocketAddress, DatagramSessionImpl> sessionsByPeer = new ConcurrentHashMap<SocketAddress, DatagramSessionImpl>();
		final Set<DatagramSessionImpl> blocked = new LinkedHashSet<DatagramSessionImpl>();
		DatagramSessionImpl connectedSession = null;
		SelectionKey key = null;

		/**
		 * @param accepting true for a bound channel (a session per peer), false for a connector's
		 * channel (one session, to remoteAddress, which may be null)
		 */
		public Endpoint(DatagramChannel channel, IoHandler handler, IoServiceConfig config, ExpiringSessionRecycler recycler, boolean accepting, SocketAddress remoteAddress)
		{
			this.channel = channel;
			this.handler = handler;
			this.config = config;
			this.recycler = recycler;
			this.accepting = accepting;
			this.remoteAddress = remoteAddress;
		}

		List<IoSession> getSessions()
		{
			List<IoSession> list = new ArrayList<IoSession>(sessionsByPeer.values());
			if (connectedSession != null)
				list.add(connectedSession);
			return list;
		}
	}

	public DatagramIoProcessor(String threadName)
	{
		super(threadName);
	}

	/**
	 * Registers the endpoint's channel, so that it reads and writes when this returns. A connector
	 * endpoint gets its session now; future (not null for those) is completed with it.
	 */
	public void register(final Endpoint endpoint, final ConnectFuture future)
	{
		executeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					endpoint.key = endpoint.channel.register(selector, SelectionKey.OP_READ, endpoint);
				}
				catch (IOException e)
				{
					closeChannel(endpoint);
					if (future != null)
						future.setException(e);
					return;
				}
				if (!endpoint.accepting)
				{
					DatagramSessionImpl session = newSession(endpoint, endpoint.remoteAddress);
					endpoint.connectedSession = session;
					if (future != null)
						future.setSession(session);
				}
			}
		});
	}

	/**
	 * Closes the endpoint's channel (the port is free again when this returns); with closeSessions
	 * its sessions are closed too.
	 */
	public void unregister(final Endpoint endpoint, final boolean closeSessions)
	{
		executeAndWait(new Runnable()
		{
			public void run()
			{
				if (endpoint.key != null)
					endpoint.key.cancel();
				closeChannel(endpoint);
				if (closeSessions)
				{
					for (IoSession session : endpoint.getSessions())
						session.close();
				}
				try
				{
					// a cancelled key lets its socket go at the next select
					selector.selectNow();
				}
				catch (IOException e)
				{
					log.debug("select after an unbind failed: " + e);
				}
			}
		});
	}

	private DatagramSessionImpl newSession(Endpoint endpoint, SocketAddress remoteAddress)
	{
		DatagramSessionImpl session = new DatagramSessionImpl(endpoint.handler, endpoint, this, remoteAddress);
		sessions.add(session);
		if (endpoint.accepting)
			endpoint.sessionsByPeer.put(remoteAddress, session);
		endpoint.config.getFilterChain().buildFilterChain(session.getFilterChain());
		session.getFilterChain().fireSessionCreated(session);
		session.getFilterChain().fireSessionOpened(session);
		return session;
	}

	/**
	 * Has the session's write queue written out: at once on this loop's thread (so a handler
	 * running there can wait for its write), else by a task.
	 */
	void flush(final DatagramSessionImpl session)
	{
		if (!session.scheduleFlush())
			return;
		executeOnLoop(new Runnable()
		{
			public void run()
			{
				flushNow(session);
			}
		});
	}

	void remove(final DatagramSessionImpl session)
	{
		executeOnLoop(new Runnable()
		{
			public void run()
			{
				closeNow(session);
			}
		});
	}

	@Override
	protected void processKey(SelectionKey key)
	{
		Endpoint endpoint = (Endpoint)key.attachment();
		if (key.isReadable())
			read(endpoint);
		if (key.isValid() && key.isWritable())
		{
			List<DatagramSessionImpl> blocked = new ArrayList<DatagramSessionImpl>(endpoint.blocked);
			endpoint.blocked.clear();
			for (DatagramSessionImpl session : blocked)
				flushNow(session);
			if (endpoint.blocked.isEmpty() && key.isValid())
				key.interestOps(SelectionKey.OP_READ);
		}
	}

	private void read(Endpoint endpoint)
	{
		for (int i = 0; i < MAX_READS_PER_KEY; i++)
		{
			SocketAddress from;
			try
			{
				receiveBuffer.clear();
				from = endpoint.channel.receive(receiveBuffer);
			}
			catch (IOException e)
			{
				// an ICMP error of an earlier send (port unreachable) on a connected channel
				log.debug("receive on " + endpoint.channel.socket().getLocalSocketAddress() + " failed: " + e);
				return;
			}
			if (from == null)
				return;

			DatagramSessionImpl session;
			if (endpoint.accepting)
			{
				session = endpoint.sessionsByPeer.get(from);
				if (session == null)
					session = newSession(endpoint, from);
			}
			else
			{
				session = endpoint.connectedSession;
				if (session != null && endpoint.remoteAddress == null)
					session.setRemoteAddress(from);
			}
			if (session == null || session.isClosing())
				continue;

			receiveBuffer.flip();
			int count = receiveBuffer.remaining();
			ByteBuffer buffer = ByteBuffer.allocate(count);
			buffer.buf().put(receiveBuffer);
			buffer.flip();
			session.increaseReadBytes(count);
			session.getFilterChain().fireMessageReceived(session, buffer);
		}
	}

	private void flushNow(DatagramSessionImpl session)
	{
		session.clearFlushScheduled();
		Endpoint endpoint = session.getEndpoint();
		while (true)
		{
			java.nio.ByteBuffer data = session.getCurrentWriteBuffer();
			IoFilter.WriteRequest request = session.getCurrentWriteRequest();
			if (data == null || request == null)
				return;

			SocketAddress destination = request.getDestination() != null ? request.getDestination() : session.getRemoteAddress();
			if (destination == null || !endpoint.channel.isOpen())
			{
				session.completeWriteRequest(false);
				continue;
			}

			int count;
			try
			{
				if (endpoint.channel.isConnected())
					count = endpoint.channel.write(data);
				else
					count = endpoint.channel.send(data, destination);
			}
			catch (IOException e)
			{
				session.completeWriteRequest(false);
				session.getFilterChain().fireExceptionCaught(session, e);
				continue;
			}

			if (count == 0 && data.hasRemaining())
			{
				// no room in the socket buffer: go on when the channel is writable
				endpoint.blocked.add(session);
				if (endpoint.key != null && endpoint.key.isValid())
					endpoint.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				return;
			}
			session.increaseWrittenBytes(count);
			session.completeWriteRequest(true);
		}
	}

	/**
	 * Ends a session; a connector session takes its channel with it.
	 */
	private void closeNow(DatagramSessionImpl session)
	{
		Endpoint endpoint = session.getEndpoint();
		sessions.remove(session);
		endpoint.blocked.remove(session);
		if (endpoint.accepting)
			endpoint.sessionsByPeer.remove(session.getRemoteAddress(), session);
		else
		{
			if (endpoint.key != null)
				endpoint.key.cancel();
			closeChannel(endpoint);
		}
		if (!session.getCloseFuture().isClosed())
			session.closed();
	}

	private static void closeChannel(Endpoint endpoint)
	{
		try
		{
			endpoint.channel.close();
		}
		catch (IOException e)
		{
			log.debug("close of a datagram channel failed: " + e);
		}
	}

	@Override
	protected void idle(long now)
	{
		for (DatagramSessionImpl session : new ArrayList<DatagramSessionImpl>(sessions))
		{
			session.notifyIdleness(now);
			ExpiringSessionRecycler recycler = session.getEndpoint().recycler;
			if (recycler != null && recycler.isExpired(session.getLastIoTime(), now))
				session.close();
		}
	}
}
