/*
 * Stand-in for the modified MINA 1.x IoFuture, which no registry serves: the result of an
 * asynchronous I/O operation that callers can wait for.
 */
package org.apache.mina.common;

public class IoFuture
{
	private final Object lock = new Object();
	private IoSession session = null;
	private boolean ready = false;
	private Object value = null;

	public IoFuture(IoSession session)
	{
		this.session = session;
	}

	public IoSession getSession()
	{
		synchronized (lock)
		{
			return session;
		}
	}

	protected void setSession(IoSession session)
	{
		synchronized (lock)
		{
			this.session = session;
		}
	}

	/**
	 * Waits until the operation has finished.
	 */
	public void join()
	{
		boolean interrupted = false;
		synchronized (lock)
		{
			while (!ready)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					interrupted = true;
				}
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	protected boolean isReady()
	{
		synchronized (lock)
		{
			return ready;
		}
	}

	protected Object getValue()
	{
		synchronized (lock)
		{
			return value;
		}
	}

	/**
	 * Finishes the operation with value; later calls change nothing.
	 */
	protected void setValue(Object value)
	{
		synchronized (lock)
		{
			if (ready)
				return;
			this.value = value;
			ready = true;
			lock.notifyAll();
		}
	}
}
