/*
 * Stand-in for the modified MINA 1.x ExecutorExecutor, which no registry serves: the executor an
 * ExecutorFilter runs on, handing each task to the java.util.concurrent.Executor it wraps.
 */
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable task)
	{
		executor.execute(task);
	}
}
