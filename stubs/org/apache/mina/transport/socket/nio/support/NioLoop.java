/*
 * Part of the stand-in for the modified MINA 1.x transports, which no registry serves: one
 * selector and the thread that serves it, running queued tasks, the ready keys and the idle
 * checks. The thread starts with the first task and ends when no channel is registered.
 */
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.mina.common.RuntimeIOException;

public abstract class NioLoop implements Runnable
{
	private static final Logger log = Logger.getLogger(NioLoop.class);

	private static final long SELECT_TIMEOUT = 100;

	protected final Selector selector;
	private final String threadName;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	private final Object lock = new Object();
	private Thread thread = null;
	private long lastIdleCheck = 0;

	protected NioLoop(String threadName)
	{
		this.threadName = threadName;
		try
		{
			this.selector = Selector.open();
		}
		catch (IOException e)
		{
			throw new RuntimeIOException("cannot open a selector", e);
		}
	}

	/**
	 * Runs task on this loop's thread.
	 */
	protected void execute(Runnable task)
	{
		tasks.add(task);
		synchronized (lock)
		{
			if (thread == null)
			{
				thread = new Thread(this, threadName);
				thread.start();
			}
		}
		selector.wakeup();
	}

	/**
	 * Runs task at once when called on this loop's thread, else queues it there.
	 */
	protected void executeOnLoop(Runnable task)
	{
		if (isLoopThread())
			task.run();
		else
			execute(task);
	}

	/**
	 * Runs task on this loop's thread and waits for it (at most 5 seconds).
	 */
	protected void executeAndWait(Runnable task)
	{
		if (isLoopThread())
		{
			task.run();
			return;
		}
		FutureTask<Object> future = new FutureTask<Object>(task, null);
		execute(future);
		try
		{
			future.get(5, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			log.debug("a task of " + threadName + " did not finish: " + e);
		}
	}

	private boolean isLoopThread()
	{
		synchronized (lock)
		{
			return Thread.currentThread() == thread;
		}
	}

	/**
	 * A key is ready (its attachment tells for what).
	 */
	protected abstract void processKey(SelectionKey key);

	/**
	 * About every 100 ms: idle checks.
	 */
	protected abstract void idle(long now);

	public void run()
	{
		while (true)
		{
			try
			{
				selector.select(SELECT_TIMEOUT);

				Runnable task;
				while ((task = tasks.poll()) != null)
					task.run();

				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext())
				{
					SelectionKey key = keys.next();
					keys.remove();
					try
					{
						processKey(key);
					}
					catch (CancelledKeyException e)
					{
					}
				}

				long now = System.currentTimeMillis();
				if (now - lastIdleCheck >= SELECT_TIMEOUT)
				{
					lastIdleCheck = now;
					idle(now);
				}

				synchronized (lock)
				{
					if (tasks.isEmpty() && selector.keys().isEmpty())
					{
						thread = null;
						return;
					}
				}
			}
			catch (Throwable t)
			{
				log.error(threadName + ": " + t, t);
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
}
