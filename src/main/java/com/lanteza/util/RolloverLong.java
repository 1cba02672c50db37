/*
 * Keeps the last extended value, and for each new raw reading picks the multiple of the range that
 * puts it nearest the previous one.
 */
package com.lanteza.util;

// extends a counter of a few bits (an RTP or MPEG timestamp) that wraps around into a steadily growing long
public class RolloverLong
{
	private long range = 0;
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		// For 32 bits, range is 2^32 and mask is 0xFFFFFFFF.
		this.range = 1L << bits;
		this.mask = range - 1;
	}

	// the next raw value; a jump of more than half the range counts as a wrap forwards or backwards
	public void set(long raw)
	{
		raw &= mask;
		if (!isSet)
		{
			value = raw;
			isSet = true;
			return;
		}

		// base is the extended value with its low bits cleared, so it equals the number of wraps
		// so far times range.
		long base = value - (value & mask);
		long diff = raw - (value & mask);
		// With 8 bits and value 250, raw 5 gives diff -245, which is below -128, so base rises to
		// 256 and value becomes 261; a later raw 250 gives diff 245 and value falls back to 250,
		// while the base >= range test keeps the first period from stepping below zero.
		if (diff < -(range / 2))
			base += range;
		else if (diff > range / 2 && base >= range)
			base -= range;
		value = base + raw;
	}

	// sets the extended value itself
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
