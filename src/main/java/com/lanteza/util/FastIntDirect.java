/*
 * Same lookup as FastIntBuffer; whether memory or the reader answers depends only on whether
 * setData was called.
 */
package com.lanteza.util;

// an integer table held in memory
public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public int get(int index, int field)
	{
		return (int)readValue(index, field * dataSize);
	}
}
