package com.lanteza.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A pool hands out up to its size of instances; a timed acquire on a full pool waits for a release, at most its timeout.
public class GenericPoolTest
{
	static IGenericPoolFactory<Object> factory = new IGenericPoolFactory<Object>()
	{
		public Object createInstance()
		{
			return new Object();
		}

		public void destroyInstance(Object t)
		{
		}
	};

	@Test(timeout = 5000)
	public void timedAcquireOnAFullPoolGivesUpAfterItsTimeout() throws Exception
	{
		GenericPool<Object> pool = new GenericPool<Object>(factory, 1);
		Object held = pool.acquire(100);
		long start = System.currentTimeMillis();
		assertNull(pool.acquire(200));
		assertTrue(System.currentTimeMillis() - start >= 200);

		new Thread(() -> {
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
			pool.release(held);
		}).start();
		assertSame(held, pool.acquire(2000));
	}
}
