/*
 * Part of the stand-in for the modified MINA 1.x socket transport, which no registry serves: the
 * selector thread of a set of TCP sessions. It reads (each read into a buffer of its own, handed
 * through the session's filter chain), writes out the sessions' write queues, closes sessions and
 * checks them for idleness.
 */
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.transport.socket.nio.support.NioLoop;

class SocketIoProcessor extends NioLoop
{
	private static final Logger log = Logger.getLogger(SocketIoProcessor.class);

	private static final int READ_BUFFER_SIZE = 65536;

	private final java.nio.ByteBuffer readBuffer = java.nio.ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
	private final Set<SocketSessionImpl> sessions = new HashSet<SocketSessionImpl>();

	SocketIoProcessor(String threadName)
	{
		super(threadName);
	}

	/**
	 * Registers a connected session, builds its filter chain from config and fires
	 * sessionCreated and sessionOpened; then completes future (when not null).
	 */
	void add(final SocketSessionImpl session, final IoServiceConfig config, final ConnectFuture future)
	{
		execute(new Runnable()
		{
			public void run()
			{
				try
				{
					session.setKey(session.getChannel().register(selector, SelectionKey.OP_READ, session));
				}
				catch (IOException e)
				{
					closeChannel(session);
					session.leaveService();
					if (future != null)
						future.setException(e);
					return;
				}
				sessions.add(session);
				config.getFilterChain().buildFilterChain(session.getFilterChain());
				session.getFilterChain().fireSessionCreated(session);
				session.getFilterChain().fireSessionOpened(session);
				if (future != null)
					future.setSession(session);
			}
		});
	}

	/**
	 * Has the session's write queue written out: at once on this loop's thread (so a handler
	 * running there can wait for its write), else by a task.
	 */
	void flush(final SocketSessionImpl session)
	{
		if (!session.scheduleFlush())
			return;
		// On the loop's own thread the write happens inside this call. MINA 1.x instead always
		// queues the session for its I/O thread and wakes the selector.
		executeOnLoop(new Runnable()
		{
			public void run()
			{
				flushNow(session);
			}
		});
	}

	void remove(final SocketSessionImpl session)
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
		SocketSessionImpl session = (SocketSessionImpl)key.attachment();
		if (key.isReadable())
			read(session);
		if (key.isValid() && key.isWritable())
			flushNow(session);
	}

	private void read(SocketSessionImpl session)
	{
		int count;
		try
		{
			readBuffer.clear();
			count = session.getChannel().read(readBuffer);
		}
		catch (IOException e)
		{
			session.getFilterChain().fireExceptionCaught(session, e);
			session.close();
			return;
		}
		if (count < 0)
		{
			session.close();
			return;
		}
		if (count == 0)
			return;

		readBuffer.flip();
		// Each read takes at most 65536 bytes into one fixed direct buffer and hands on a heap
		// copy of exactly the bytes read. MINA 1.x instead reads into a buffer sized by the
		// session's read buffer size, which it grows or shrinks with the traffic.
		ByteBuffer buffer = ByteBuffer.allocate(count);
		buffer.buf().put(readBuffer);
		buffer.flip();
		session.increaseReadBytes(count);
		session.getFilterChain().fireMessageReceived(session, buffer);
	}

	private void flushNow(SocketSessionImpl session)
	{
		session.clearFlushScheduled();
		SelectionKey key = session.getKey();
		if (key == null || !key.isValid())
			return;
		try
		{
			while (true)
			{
				java.nio.ByteBuffer data = session.getCurrentWriteBuffer();
				if (data == null)
				{
					key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
					return;
				}
				if (data.hasRemaining())
				{
					int count = session.getChannel().write(data);
					session.increaseWrittenBytes(count);
					if (data.hasRemaining())
					{
						key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
						return;
					}
				}
				session.completeWriteRequest(true);
			}
		}
		catch (IOException e)
		{
			session.getFilterChain().fireExceptionCaught(session, e);
			session.close();
		}
	}

	/**
	 * Writes what the socket takes at once, then closes the channel and ends the session.
	 */
	private void closeNow(SocketSessionImpl session)
	{
		if (sessions.remove(session))
			flushNow(session);
		SelectionKey key = session.getKey();
		if (key != null)
			key.cancel();
		closeChannel(session);
		session.leaveService();
		if (!session.getCloseFuture().isClosed())
			session.closed();
	}

	private static void closeChannel(SocketSessionImpl session)
	{
		try
		{
			session.getChannel().close();
		}
		catch (IOException e)
		{
			log.debug("close of " + session + " failed: " + e);
		}
	}

	@Override
	protected void idle(long now)
	{
		for (SocketSessionImpl session : new ArrayList<SocketSessionImpl>(sessions))
			session.notifyIdleness(now);
	}
}
