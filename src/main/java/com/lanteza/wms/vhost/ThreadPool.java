/*
 * Wraps a fixed-size ThreadPoolExecutor whose threads are VHostWorkerThread instances tied to the
 * pool's vhost. init must run before execute; until then getExecutor returns null. terminate stops
 * the pool. init and terminate are synchronized against each other.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * A pool of worker threads (VHostWorkerThread) for a vhost, or for the server when the vhost is null
 */
public class ThreadPool
{
	private IVHost vhost = null;
	private String name = null;
	private ThreadPoolExecutor executor = null;

	public ThreadPool(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public synchronized void init(int poolSize)
	{
		final IVHost poolVHost = this.vhost;
		final String poolName = this.name;
		ThreadFactory threadFactory = new ThreadFactory()
		{
			private int threadCount = 0;

			public synchronized Thread newThread(Runnable runnable)
			{
				VHostWorkerThread thread = new VHostWorkerThread(runnable, poolVHost);
				// Threads are numbered per pool starting at 1, giving names such as name-1 and
				// name-2. They are daemon threads, so they do not keep the JVM running at exit.
				thread.setName(poolName + "-" + (++this.threadCount));
				thread.setDaemon(true);
				return thread;
			}
		};

		// Core and maximum sizes are equal and the queue is unbounded. At most poolSize threads
		// run, further tasks wait in the queue, and the 60 second keep-alive never applies.
		this.executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory)
		{
			protected void afterExecute(Runnable runnable, Throwable throwable)
			{
				Thread thread = Thread.currentThread();
				// afterExecute runs after every task, including one that threw, so the worker is
				// reset before it takes its next task.
				if (thread instanceof VHostWorkerThread)
					((VHostWorkerThread)thread).reset();
			}
		};
	}

	public void execute(Runnable runnable)
	{
		this.executor.execute(runnable);
	}

	public Executor getExecutor()
	{
		return this.executor;
	}

	public synchronized void terminate()
	{
		// shutdown lets tasks already queued finish but refuses new ones. After terminate, execute
		// throws RejectedExecutionException under the executor's default rejection policy.
		if (this.executor != null)
			this.executor.shutdown();
	}
}
