/*
 * generateIndex must follow allocateBuffer. It reads the first entry of each window-sized group
 * once and caches it, and get answers from that cache when index is a multiple of windowEntries,
 * otherwise from readValue.
 */
package com.lanteza.util;

// a table of long values read from the file through a window; generateIndex keeps the first value of each window
// so that lookups of those entries need no read
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	private long[] windowFirstValues = null;
	/**
	 * Stays 1 until generateIndex runs; get ignores it while the cache is null.
	 */
	private int windowEntries = 1;

	public long get(int index)
	{
		if (windowFirstValues != null && (index % windowEntries) == 0 && index / windowEntries < windowFirstValues.length)
			return windowFirstValues[index / windowEntries];
		return readValue(index, 0);
	}

	public void generateIndex()
	{
		if (window == null)
			return;
		int entries = Math.max(1, window.length / entrySize);
		// Rounds up: count 1000 with 341 per window gives 3 values, for indexes 0, 341 and 682.
		long[] values = new long[(count + entries - 1) / entries];
		for (int i = 0; i < values.length; i++)
			values[i] = readValue(i * entries, 0);
		windowEntries = entries;
		windowFirstValues = values;
	}
}
