/*
 * get reads field number field of an entry, at field times dataSize bytes into it, narrowed to
 * int.
 */
package com.lanteza.util;

// an integer table read from the file through a window
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public int get(int index, int field)
	{
		return (int)readValue(index, field * dataSize);
	}
}
