/*
 * Stand-in for the modified MINA 1.x ExecutorFilter, which no registry serves: hands a session's
 * events (all but sessionCreated) to an executor, one at a time and in order per session, so
 * the handler does not run on the I/O thread. Writes and closes pass through at once.
 */
package org.apache.mina.filter.executor;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class ExecutorFilter extends IoFilterAdapter
{
	private static final Logger log = Logger.getLogger(ExecutorFilter.class);

	private static final int SESSION_OPENED = 1;
	private static final int SESSION_CLOSED = 2;
	private static final int SESSION_IDLE = 3;
	private static final int EXCEPTION_CAUGHT = 4;
	private static final int MESSAGE_RECEIVED = 5;
	private static final int MESSAGE_SENT = 6;

	private final String bufferKey = getClass().getName() + ".buffer." + System.identityHashCode(this);
	private Executor executor = null;

	public ExecutorFilter(Executor executor)
	{
		this.executor = executor;
	}

	private static class Event
	{
		final int type;
		final NextFilter nextFilter;
		final Object data;

		Event(int type, NextFilter nextFilter, Object data)
		{
			this.type = type;
			this.nextFilter = nextFilter;
			this.data = data;
		}
	}

	/**
	 * The events of one session waiting for the executor; runs them in order.
	 */
	private class SessionBuffer implements Runnable
	{
		private final IoSession session;
		private final LinkedList<Event> events = new LinkedList<Event>();
		private boolean scheduled = false;

		SessionBuffer(IoSession session)
		{
			this.session = session;
		}

		void add(Event event)
		{
			synchronized (events)
			{
				events.add(event);
				if (scheduled)
					return;
				scheduled = true;
			}
			try
			{
				executor.execute(this);
			}
			catch (RuntimeException e)
			{
				synchronized (events)
				{
					scheduled = false;
				}
				log.error("executor refused the events of " + session + ": " + e);
				throw e;
			}
		}

		public void run()
		{
			while (true)
			{
				Event event;
				synchronized (events)
				{
					event = events.poll();
					if (event == null)
					{
						scheduled = false;
						return;
					}
				}
				fire(session, event);
			}
		}
	}

	private void fire(IoSession session, Event event)
	{
		NextFilter next = event.nextFilter;
		switch (event.type)
		{
			case SESSION_OPENED:
				next.sessionOpened(session);
				break;
			case SESSION_CLOSED:
				next.sessionClosed(session);
				break;
			case SESSION_IDLE:
				next.sessionIdle(session, (IdleStatus)event.data);
				break;
			case EXCEPTION_CAUGHT:
				next.exceptionCaught(session, (Throwable)event.data);
				break;
			case MESSAGE_RECEIVED:
				next.messageReceived(session, event.data);
				break;
			case MESSAGE_SENT:
				next.messageSent(session, event.data);
				break;
		}
	}

	private SessionBuffer getSessionBuffer(IoSession session)
	{
		synchronized (this)
		{
			SessionBuffer buffer = (SessionBuffer)session.getAttribute(bufferKey);
			if (buffer == null)
			{
				buffer = new SessionBuffer(session);
				session.setAttribute(bufferKey, buffer);
			}
			return buffer;
		}
	}

	@Override
	public void sessionCreated(NextFilter nextFilter, IoSession session)
	{
		getSessionBuffer(session);
		nextFilter.sessionCreated(session);
	}

	@Override
	public void sessionOpened(NextFilter nextFilter, IoSession session)
	{
		getSessionBuffer(session).add(new Event(SESSION_OPENED, nextFilter, null));
	}

	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session)
	{
		getSessionBuffer(session).add(new Event(SESSION_CLOSED, nextFilter, null));
	}

	@Override
	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status)
	{
		getSessionBuffer(session).add(new Event(SESSION_IDLE, nextFilter, status));
	}

	@Override
	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause)
	{
		getSessionBuffer(session).add(new Event(EXCEPTION_CAUGHT, nextFilter, cause));
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message)
	{
		getSessionBuffer(session).add(new Event(MESSAGE_RECEIVED, nextFilter, message));
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, Object message)
	{
		getSessionBuffer(session).add(new Event(MESSAGE_SENT, nextFilter, message));
	}
}
