/*
 * A FIFO of messages for one peer in which every access holds the object's lock. write pops and
 * sends one message at a time.
 */
package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to be sent to one peer, in the order they were added.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized int size()
	{
		return functions.size();
	}

	public synchronized boolean isEmpty()
	{
		return functions.isEmpty();
	}

	/**
	 * Takes every waiting message out of the queue.
	 */
	public synchronized List<ResponseFunction> removeAll()
	{
		// Returns a copy, so the caller's list is unaffected by later adds.
		List<ResponseFunction> list = new ArrayList<ResponseFunction>(functions);
		functions.clear();
		return list;
	}

	/**
	 * Writes the waiting messages in order, up to and including the first one marked doBreak, and
	 * returns the number of bytes written; the rest stay queued.
	 */
	public int write(OutputStream out, int chunkSize)
	{
		int len = 0;
		while (true)
		{
			ResponseFunction function = null;
			// The lock is held only while removing, so sending happens outside it, and messages
			// added during a send queue behind.
			synchronized (this)
			{
				if (functions.isEmpty())
					break;
				function = functions.remove(0);
			}
			len += function.write(out, chunkSize);
			// A doBreak message ends the round once it has been written.
			if (function.doBreak)
				break;
		}
		return len;
	}
}
