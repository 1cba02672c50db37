/*
 * Stand-in for the modified MINA 1.x IoSession, which no registry serves: only the members this
 * project calls (attributes, idle times, write queue and written-bytes counts, write listeners).
 */
package org.apache.mina.common;

import java.net.SocketAddress;

import org.apache.mina.common.support.IWriteListener;

public interface IoSession
{
	public IoHandler getHandler();

	public IoFilterChain getFilterChain();

	/**
	 * Queues message for writing; a message that is no ByteBuffer goes through the encoder of
	 * the session's codec filter first.
	 */
	public WriteFuture write(Object message);

	public CloseFuture close();

	public boolean isConnected();

	public boolean isClosing();

	public Object getAttribute(String key);

	/**
	 * Sets an attribute; a null value removes it.
	 *
	 * @return the value the key had before
	 */
	public Object setAttribute(String key, Object value);

	public Object removeAttribute(String key);

	public SocketAddress getRemoteAddress();

	public long getLastIoTime();

	public long getLastReadTime();

	public long getWrittenBytes();

	/**
	 * Time without reads and writes after which a sessionIdle event fires, 0 for never.
	 */
	public void setIdleTimeInMillis(IdleStatus status, long idleTime);

	public long getLastIdleTime(IdleStatus status);

	/**
	 * Write requests queued and not fully written yet.
	 */
	public int getScheduledWriteRequests();

	/**
	 * Bytes queued and not written yet.
	 */
	public int getScheduledWriteBytes();

	/**
	 * Id of the oldest write request still queued, -1 when the queue is empty.
	 */
	public long getFirstWriteRequestId();

	/**
	 * Bytes read from the peer whose handling has not finished yet.
	 */
	public long getMessageBytesWaiting();

	public void addWriteListener(IWriteListener listener);

	public void clearWriteListeners();
}
