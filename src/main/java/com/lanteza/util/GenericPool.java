/*
 * Bounded object pool that lends instances made by an IGenericPoolFactory. idleQueue holds
 * returned instances ready for reuse and activeQueue holds those lent out; every access goes
 * through the private lock, whose monitor also wakes waiting acquirers. A new instance is created
 * only while fewer than maxSize are active, and release either parks the instance as idle and
 * notifies one waiter or destroys it when the pool is over its limit.
 */
package com.lanteza.util;

import java.util.LinkedList;
import java.util.Queue;

public class GenericPool<T>
{
	private Object lock = new Object();
	private IGenericPoolFactory<T> factory = null;
	private int maxSize = 1;
	private Queue<T> idleQueue = new LinkedList<T>();
	private Queue<T> activeQueue = new LinkedList<T>();
	
	public GenericPool(IGenericPoolFactory<T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public GenericPool(IGenericPoolFactory<T> factory)
	{
		this.factory = factory;
	}

	public T acquire() throws InterruptedException
	{
		// Waits without a time limit, since true makes acquire(boolean) wait instead of returning
		// null.
		return acquire(true);
	}

	public T acquire(long timeout) throws InterruptedException
	{
		T t = null;
		long endTime = System.currentTimeMillis() + timeout;

		synchronized(lock)
		{
			while(true)
			{
				t = idleQueue.poll();
				if (t != null)
					break;
				
				if (activeQueue.size() < maxSize)
					t = factory.createInstance();
				
				if (t!= null)
					break;
				else if (timeout <= 0)
					break;
				
				// A timeout of zero or less has already broken out above, so wait(0), which would
				// block with no limit, is never reached.
				lock.wait(timeout);
				// Remaining time is recomputed after each wake-up; with 500 ms requested and a
				// wake-up at 300 ms, the next wait is for 200 ms.
				timeout = endTime - System.currentTimeMillis();
			}
			
			if (t != null)
				activeQueue.add(t);
			
		}		
		return t;
	}
	
	public T acquire(boolean allowCreateInstance) throws InterruptedException
	{
		T t = null;

		synchronized(lock)
		{
			while(true)
			{
				t = idleQueue.poll();
				if (t != null)
					break;
				
				if (activeQueue.size() < maxSize)
					t = factory.createInstance();
				
				if (t != null)
					break;
				else if (!allowCreateInstance)
					break;
				
				lock.wait();
			}
			
			if (t != null)
				activeQueue.add(t);
			
		}		
		return t;
	}

	public void release(T t)
	{
		synchronized(lock)
		{
			// Counted before t is removed, so it includes t: with maxSize 2 and one active, one
			// idle, the total 2 is kept; after setMaxSize(1) the same total 2 exceeds 1 and t is
			// destroyed.
			int totalCount = activeQueue.size() + idleQueue.size(); 
			activeQueue.remove(t);
			if (totalCount <= maxSize)
			{
				idleQueue.add(t);
				lock.notify();
			}
			else
			{
				factory.destroyInstance(t);
			}  
		}
	}
	
	public int getActiveCount()
	{
		synchronized(lock)
		{
			return activeQueue.size();
		}
	}

	public int getWaitingCount()
	{
		synchronized(lock)
		{
			return idleQueue.size();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return idleQueue.size()+activeQueue.size();
		}
	}

	public int getMaxSize()
	{
		synchronized(lock)
		{
			int maxSize=this.maxSize;
			return maxSize;
		}
	}
	public void setMaxSize(int maxSize)
	{
		synchronized(lock)
		{
			this.maxSize=maxSize;
		}
	}

}
