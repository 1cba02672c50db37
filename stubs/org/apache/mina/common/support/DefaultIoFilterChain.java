/*
 * Stand-in for the modified MINA 1.x DefaultIoFilterChain, which no registry serves: the filters
 * of one session between a head (which hands writes and closes to the session's transport) and a
 * tail (which calls the session's handler).
 */
package org.apache.mina.common.support;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;

public class DefaultIoFilterChain implements IoFilterChain
{
	private static final Logger log = Logger.getLogger(DefaultIoFilterChain.class);

	private final Entry head;
	private final Entry tail;

	private class Entry
	{
		private volatile Entry prev;
		private volatile Entry next;
		private final IoFilter filter;
		private final IoFilter.NextFilter nextFilter;

		private Entry(Entry prev, Entry next, IoFilter filter)
		{
			this.prev = prev;
			this.next = next;
			this.filter = filter;
			this.nextFilter = new IoFilter.NextFilter()
			{
				public void sessionCreated(IoSession session)
				{
					callSessionCreated(Entry.this.next, session);
				}

				public void sessionOpened(IoSession session)
				{
					callSessionOpened(Entry.this.next, session);
				}

				public void sessionClosed(IoSession session)
				{
					callSessionClosed(Entry.this.next, session);
				}

				public void sessionIdle(IoSession session, IdleStatus status)
				{
					callSessionIdle(Entry.this.next, session, status);
				}

				public void exceptionCaught(IoSession session, Throwable cause)
				{
					callExceptionCaught(Entry.this.next, session, cause);
				}

				public void messageReceived(IoSession session, Object message)
				{
					callMessageReceived(Entry.this.next, session, message);
				}

				public void messageSent(IoSession session, Object message)
				{
					callMessageSent(Entry.this.next, session, message);
				}

				public void filterWrite(IoSession session, IoFilter.WriteRequest writeRequest)
				{
					callFilterWrite(Entry.this.prev, session, writeRequest);
				}

				public void filterClose(IoSession session)
				{
					callFilterClose(Entry.this.prev, session);
				}
			};
		}
	}

	public DefaultIoFilterChain()
	{
		head = new Entry(null, null, new HeadFilter());
		tail = new Entry(head, null, new TailFilter());
		head.next = tail;
	}

	public synchronized void addLast(String name, IoFilter filter)
	{
		// The name is ignored: duplicates are accepted and neither onPreAdd nor onPostAdd is
		// called, while MINA's chain rejects a name already in use and calls both.
		Entry entry = new Entry(tail.prev, tail, filter);
		tail.prev.next = entry;
		tail.prev = entry;
	}

	public void fireSessionCreated(IoSession session)
	{
		callSessionCreated(head, session);
	}

	public void fireSessionOpened(IoSession session)
	{
		callSessionOpened(head, session);
	}

	public void fireSessionClosed(IoSession session)
	{
		callSessionClosed(head, session);
	}

	public void fireSessionIdle(IoSession session, IdleStatus status)
	{
		callSessionIdle(head, session, status);
	}

	public void fireExceptionCaught(IoSession session, Throwable cause)
	{
		callExceptionCaught(head, session, cause);
	}

	public void fireMessageReceived(IoSession session, Object message)
	{
		callMessageReceived(head, session, message);
	}

	public void fireMessageSent(IoSession session, Object message)
	{
		callMessageSent(head, session, message);
	}

	public void fireFilterWrite(IoSession session, IoFilter.WriteRequest writeRequest)
	{
		callFilterWrite(tail, session, writeRequest);
	}

	public void fireFilterClose(IoSession session)
	{
		callFilterClose(tail, session);
	}

	private void callSessionCreated(Entry entry, IoSession session)
	{
		try
		{
			entry.filter.sessionCreated(entry.nextFilter, session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callSessionOpened(Entry entry, IoSession session)
	{
		try
		{
			entry.filter.sessionOpened(entry.nextFilter, session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callSessionClosed(Entry entry, IoSession session)
	{
		try
		{
			entry.filter.sessionClosed(entry.nextFilter, session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callSessionIdle(Entry entry, IoSession session, IdleStatus status)
	{
		try
		{
			entry.filter.sessionIdle(entry.nextFilter, session, status);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callExceptionCaught(Entry entry, IoSession session, Throwable cause)
	{
		try
		{
			entry.filter.exceptionCaught(entry.nextFilter, session, cause);
		}
		catch (Throwable t)
		{
			log.warn("exceptionCaught failed on " + session + " for " + cause + ": " + t, t);
		}
	}

	private void callMessageReceived(Entry entry, IoSession session, Object message)
	{
		try
		{
			entry.filter.messageReceived(entry.nextFilter, session, message);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callMessageSent(Entry entry, IoSession session, Object message)
	{
		try
		{
			entry.filter.messageSent(entry.nextFilter, session, message);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private void callFilterWrite(Entry entry, IoSession session, IoFilter.WriteRequest writeRequest)
	{
		try
		{
			entry.filter.filterWrite(entry.nextFilter, session, writeRequest);
		}
		catch (Throwable t)
		{
			writeRequest.getFuture().setWritten(false);
			fireExceptionCaught(session, t);
		}
	}

	private void callFilterClose(Entry entry, IoSession session)
	{
		try
		{
			entry.filter.filterClose(entry.nextFilter, session);
		}
		catch (Throwable t)
		{
			fireExceptionCaught(session, t);
		}
	}

	private class HeadFilter extends IoFilterAdapter
	{
		@Override
		public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
		{
			((BaseIoSession)session).enqueueWriteRequest(writeRequest);
		}

		@Override
		public void filterClose(NextFilter nextFilter, IoSession session)
		{
			((BaseIoSession)session).closeNow();
		}
	}

	private class TailFilter extends IoFilterAdapter
	{
		@Override
		public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception
		{
			session.getHandler().sessionCreated(session);
		}

		@Override
		public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception
		{
			session.getHandler().sessionOpened(session);
		}

		@Override
		public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
		{
			session.getHandler().sessionClosed(session);
		}

		@Override
		public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception
		{
			session.getHandler().sessionIdle(session, status);
		}

		@Override
		public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception
		{
			session.getHandler().exceptionCaught(session, cause);
		}

		/**
		 * The read bytes a message stands for stop waiting once the handler returns.
		 */
		@Override
		public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
		{
			int rawBytes = (message instanceof ByteBuffer) ? ((ByteBuffer)message).remaining() : 0;
			try
			{
				// No ByteBuffer is released once the handler returns; MINA's tail releases a
				// buffer message here.
				session.getHandler().messageReceived(session, message);
			}
			finally
			{
				((BaseIoSession)session).messageHandled(message, rawBytes);
			}
		}

		@Override
		public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
		{
			session.getHandler().messageSent(session, message);
		}
	}
}
