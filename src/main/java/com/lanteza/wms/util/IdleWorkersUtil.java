/*
 * Owns a list of IdleWorkerUtil threads and spreads idle clients over them, always giving a new
 * client to the worker with the fewest clients. Clients registered before start are held in
 * pending and placed when start creates the workers. Listeners hear of each worker that is created
 * or halted. The workers list is the lock for both workers and pending. Listener calls run outside
 * that lock on a copy, so listeners may call back in.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The VHost's idle workers: a set of IdleWorkerUtil threads that share the registered idle clients.
 */
public class IdleWorkersUtil
{
	private int workerCount = 2;
	private int pollFreq = 250;
	private int minimumWaitTime = 0;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private List<IIdleNotify> pending = new ArrayList<IIdleNotify>();

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private List<IIdleWorkerNotify> getListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized (workers)
		{
			if (workers.size() > 0)
				return;
			// The settings are read only here. A worker count of zero or less still makes one
			// worker.
			int count = Math.max(workerCount, 1);
			for (int i = 0; i < count; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
				workers.add(worker);
				created.add(worker);
			}
			// Pending clients are placed one at a time, and ties go to the earliest worker: five
			// clients over two workers end as 3 and 2.
			for (IIdleNotify client : pending)
				leastLoaded().registerIdleClient(client);
			pending.clear();
			for (IdleWorkerUtil worker : created)
				worker.start();
		}
		for (IdleWorkerUtil worker : created)
		{
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = new ArrayList<IdleWorkerUtil>();
		synchronized (workers)
		{
			stopped.addAll(workers);
			workers.clear();
		}
		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	/**
	 * Must be called with the workers lock held; it returns null when the list is empty.
	 */
	private IdleWorkerUtil leastLoaded()
	{
		IdleWorkerUtil best = null;
		for (IdleWorkerUtil worker : workers)
		{
			if (best == null || worker.getClientCount() < best.getClientCount())
				best = worker;
		}
		return best;
	}

	public void registerIdleClient(IIdleNotify client)
	{
		synchronized (workers)
		{
			if (workers.size() == 0)
			{
				if (!pending.contains(client))
					pending.add(client);
				return;
			}
			// A client already held by any worker is not added again.
			for (IdleWorkerUtil worker : workers)
			{
				if (worker.isRegistered(client))
					return;
			}
			leastLoaded().registerIdleClient(client);
		}
	}

	public void unregisterIdleClient(IIdleNotify client)
	{
		synchronized (workers)
		{
			// Removes the client from pending and from the first worker that held it.
			pending.remove(client);
			for (IdleWorkerUtil worker : workers)
			{
				if (worker.unregisterIdleClient(client))
					break;
			}
		}
	}

	public List<IdleWorkerUtil> getIdleWorkers()
	{
		synchronized (workers)
		{
			return new ArrayList<IdleWorkerUtil>(workers);
		}
	}
}
