/*
 * A HashSet of the ids in use is the only state, and every method is synchronized, so threads
 * draw, claim and release ids against it one at a time.
 */
package com.lanteza.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

// hands out random positive ids, each in use once until it is released
public class RandomIdGenerator
{
	private Random random = new Random();
	private Set<Integer> usedIds = new HashSet<Integer>();

	public RandomIdGenerator()
	{
	}

	public synchronized int getNextId()
	{
		while (true)
		{
			// nextInt(MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so ids run from 1 to MAX_VALUE - 1
			// and zero is never drawn.
			int id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
			// add is false for an id already held, and the loop then draws again.
			if (usedIds.add(Integer.valueOf(id)))
				return id;
		}
	}

	// takes the given id where it is free, else returns -1
	public synchronized int tryToGetId(int id)
	{
		if (id > 0 && usedIds.add(Integer.valueOf(id)))
			return id;
		return -1;
	}

	public synchronized void releaseId(int id)
	{
		// Releasing an id that is not held changes nothing.
		usedIds.remove(Integer.valueOf(id));
	}
}
