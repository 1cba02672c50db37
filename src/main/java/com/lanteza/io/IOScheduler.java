/*
 * Runs background tasks on one fixed-size pool of daemon threads. init builds the pool once, with
 * at least one thread, and ignores later calls until terminate drops the pool; after that, a new
 * init builds a fresh pool. executeRaw takes a snapshot of the pool under the lock but submits
 * outside it, so a task is never started while this scheduler's monitor is held.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// a pool of threads for file reads ahead of need
public class IOScheduler
{
	private ThreadPoolExecutor executor = null;
	private AtomicInteger threadCount = new AtomicInteger(0);

	public IOScheduler()
	{
	}

	public synchronized void init(int poolSize)
	{
		if (executor != null)
			return;
		if (poolSize < 1)
			poolSize = 1;
		// Core and maximum size are equal and the queue is unbounded, so the thread count never
		// grows past poolSize and execute queues rather than rejects while the pool is running.
		executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, "IOScheduler-" + threadCount.incrementAndGet());
				// Daemon threads do not keep the JVM alive when only background reads remain.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	// runs the task on a pool thread; before init or after terminate it runs on the calling thread
	public void executeRaw(Runnable task)
	{
		ExecutorService current = null;
		synchronized (this)
		{
			current = executor;
		}

		if (current != null)
		{
			try
			{
				current.execute(task);
				return;
			}
			catch (Exception e)
			{
				// Execute throws when terminate shut the pool down after the snapshot was taken;
				// the task then falls through and runs inline, so it is never lost.
				WMSLoggerFactory.getLogger(IOScheduler.class).warn("IOScheduler.executeRaw: " + e.toString());
			}
		}
		task.run();
	}

	public synchronized void terminate()
	{
		// shutdown lets queued tasks finish but does not wait for them.
		if (executor != null)
			executor.shutdown();
		executor = null;
	}
}
