/*
 * The contract shared by FastLongBuffer and FastLongDirect: set the sizes, then call setData or
 * set a reader, a start position and allocateBuffer, optionally followed by generateIndex, before
 * using getCount and get.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed size entries whose first field is a big-endian integer of up to 8 bytes
public interface IFastLongBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void generateIndex();

	public int getCount();

	public long get(int index);
}
