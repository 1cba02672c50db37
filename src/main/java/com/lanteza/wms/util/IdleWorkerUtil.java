/*
 * Runs one daemon thread that, while running, calls every registered client once per pass and then
 * sleeps for the rest of the poll period. The client list has its own lock, while start and halt
 * synchronize on the worker itself.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * One idle worker thread: every poll period it calls onIdle on each client registered with it.
 */
public class IdleWorkerUtil implements Runnable
{
	private int index = 0;
	private int pollFreq = 250;
	private int minimumWaitTime = 0;
	private List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
	private Thread thread = null;
	private volatile boolean running = false;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getClientCount()
	{
		synchronized (clients)
		{
			return clients.size();
		}
	}

	public void registerIdleClient(IIdleNotify client)
	{
		synchronized (clients)
		{
			if (!clients.contains(client))
				clients.add(client);
		}
	}

	public boolean unregisterIdleClient(IIdleNotify client)
	{
		synchronized (clients)
		{
			return clients.remove(client);
		}
	}

	public boolean isRegistered(IIdleNotify client)
	{
		synchronized (clients)
		{
			return clients.contains(client);
		}
	}

	public synchronized void start()
	{
		if (running)
			return;
		running = true;
		thread = new Thread(this, "IdleWorker-" + index);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void halt()
	{
		running = false;
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	public void run()
	{
		// Each pass copies the client list and calls the clients outside the lock, so onIdle may
		// register or unregister clients without blocking. An exception from one client is logged
		// and the remaining clients still run.
		List<IIdleNotify> current = new ArrayList<IIdleNotify>();
		while (running)
		{
			long start = System.currentTimeMillis();
			current.clear();
			synchronized (clients)
			{
				current.addAll(clients);
			}
			for (IIdleNotify client : current)
			{
				try
				{
					client.onIdle(System.currentTimeMillis());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error("IdleWorkerUtil.run[" + index + "]: " + e.toString());
				}
			}
			long spent = System.currentTimeMillis() - start;
			// Example: with a poll of 250 ms, a 40 ms pass sleeps 210 ms. A 300 ms pass gives -50,
			// which is raised to minimumWaitTime, and to 1 ms if minimumWaitTime is 0.
			long wait = Math.max(pollFreq - spent, minimumWaitTime);
			if (wait <= 0)
				wait = 1;
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
				if (!running)
					break;
			}
		}
	}
}
