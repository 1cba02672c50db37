/*
 * Stand-in for the modified MINA 1.x IoFilter, which no registry serves: a filter in a
 * session's chain that sees the events on their way to the handler and the writes and closes on
 * their way to the transport. WriteRequest carries a write id for the write listeners.
 */
package org.apache.mina.common;

import java.net.SocketAddress;

public interface IoFilter
{
	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;

	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	public void filterClose(NextFilter nextFilter, IoSession session) throws Exception;

	/**
	 * The rest of the chain as seen from one filter.
	 */
	public interface NextFilter
	{
		public void sessionCreated(IoSession session);

		public void sessionOpened(IoSession session);

		public void sessionClosed(IoSession session);

		public void sessionIdle(IoSession session, IdleStatus status);

		public void exceptionCaught(IoSession session, Throwable cause);

		public void messageReceived(IoSession session, Object message);

		public void messageSent(IoSession session, Object message);

		public void filterWrite(IoSession session, WriteRequest writeRequest);

		public void filterClose(IoSession session);
	}

	/**
	 * One message to write, with the future to complete when it is written. The write id is
	 * given when the request enters the session's write queue (-1 before).
	 */
	public static class WriteRequest
	{
		private final Object message;
		private final WriteFuture future;
		private final SocketAddress destination;
		private long writeId = -1;

		public WriteRequest(Object message, WriteFuture future, SocketAddress destination)
		{
			this.message = message;
			this.future = future;
			this.destination = destination;
		}

		public Object getMessage()
		{
			return message;
		}

		public WriteFuture getFuture()
		{
			return future;
		}

		/**
		 * Where a datagram goes instead of the session's remote address, or null.
		 */
		public SocketAddress getDestination()
		{
			return destination;
		}

		public long getWriteId()
		{
			return writeId;
		}

		public void setWriteId(long writeId)
		{
			this.writeId = writeId;
		}
	}
}
