/*
 * Part of the stand-in for the modified MINA 1.x socket transport, which no registry serves: a
 * TCP session, served by one SocketIoProcessor.
 */
package org.apache.mina.transport.socket.nio;

import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

class SocketSessionImpl extends BaseIoSession
{
	private final SocketChannel channel;
	private final SocketIoProcessor processor;
	private final SocketAddress remoteAddress;
	private final Set<IoSession> managedSessions;
	private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
	private SelectionKey key = null;

	/**
	 * @param managedSessions the set of its service's sessions, which the session leaves when it
	 * closes (null for none)
	 */
	SocketSessionImpl(IoHandler handler, SocketChannel channel, SocketIoProcessor processor, Set<IoSession> managedSessions)
	{
		super(handler);
		this.channel = channel;
		this.processor = processor;
		this.remoteAddress = channel.socket().getRemoteSocketAddress();
		this.managedSessions = managedSessions;
		if (managedSessions != null)
			managedSessions.add(this);
	}

	SocketChannel getChannel()
	{
		return channel;
	}

	SelectionKey getKey()
	{
		return key;
	}

	void setKey(SelectionKey key)
	{
		this.key = key;
	}

	/**
	 * @return true when no flush was scheduled yet
	 */
	boolean scheduleFlush()
	{
		return flushScheduled.compareAndSet(false, true);
	}

	void clearFlushScheduled()
	{
		flushScheduled.set(false);
	}

	void leaveService()
	{
		if (managedSessions != null)
			managedSessions.remove(this);
	}

	@Override
	protected void doFlush()
	{
		processor.flush(this);
	}

	@Override
	protected void doClose()
	{
		processor.remove(this);
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}
}
