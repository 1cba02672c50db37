/*
 * The contract shared by FastIntBuffer and FastIntDirect: set the sizes, then either call setData,
 * or set a reader and a start position and call allocateBuffer, before using getCount and get.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed size entries, each of one or more big-endian integer fields
public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public int getCount();

	public int get(int index, int field);
}
