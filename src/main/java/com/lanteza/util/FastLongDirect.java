/*
 * get reads the entry's first field through readValue; generateIndex keeps no cache.
 */
package com.lanteza.util;

// a table of long values held in memory
public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	public long get(int index)
	{
		return readValue(index, 0);
	}

	public void generateIndex()
	{
		// the entries are in memory: there is nothing to index
	}
}
