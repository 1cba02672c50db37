/*
 * readValue is the single access path. With data set it decodes straight from the array; otherwise
 * it keeps a window of consecutive entries and reloads it from the reader whenever the asked index
 * falls outside. Reader mode needs allocateBuffer before any get. The window is guarded by this
 * object's monitor, and each seek and read pair by the reader's monitor, so several tables can
 * share one reader.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// entries held in memory (setData) or read from a file through a window of bufferSize bytes
// (setRandomAccessReader, setRandomAccessReaderStartPos, allocateBuffer; the entry count is the 32 bit value just before the entries)
public abstract class FastBufferBase
{
	/**
	 * Bytes per entry; dataSize is the byte width of one field value.
	 */
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;
	protected int bufferSize = 4096;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int count = 0;
	protected byte[] window = null;
	/**
	 * −1 marks an empty window.
	 */
	protected int windowFirst = -1;
	protected int windowCount = 0;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void allocateBuffer()
	{
		byte[] countBytes = new byte[4];
		synchronized (reader)
		{
			reader.seek(startPos - 4);
			reader.read(countBytes, 0, 4);
		}
		// The count is the big-endian value in the four bytes before startPos.
		count = BufferUtils.byteArrayToInt(countBytes);
		// The window holds whole entries: bufferSize 4096 and entrySize 12 give 341 entries, 4092
		// bytes, and an entry larger than bufferSize still gets one slot.
		int entries = Math.max(1, bufferSize / entrySize);
		window = new byte[entries * entrySize];
		windowFirst = -1;
		windowCount = 0;
	}

	public int getCount()
	{
		if (data != null)
			return data.length / entrySize;
		return count;
	}

	// the unsigned big-endian value of the field at byte offset fieldOffset of entry index
	protected long readValue(int index, int fieldOffset)
	{
		if (data != null)
			return BufferUtils.byteArrayToLong(data, index * entrySize + fieldOffset, dataSize);

		synchronized (this)
		{
			if (windowFirst < 0 || index < windowFirst || index >= windowFirst + windowCount)
				loadWindow(index);
			return BufferUtils.byteArrayToLong(window, (index - windowFirst) * entrySize + fieldOffset, dataSize);
		}
	}

	private void loadWindow(int index)
	{
		// The window is cut to the entries that remain: with count 1000, 341 per window and index
		// 682, it loads 318 entries, and always at least one.
		int entries = Math.min(window.length / entrySize, count - index);
		if (entries < 1)
			entries = 1;
		synchronized (reader)
		{
			// The long cast keeps index times entrySize from overflowing int on large tables.
			reader.seek(startPos + (long)index * entrySize);
			reader.read(window, 0, entries * entrySize);
		}
		// The window now starts exactly at index, so forward scans reload once per window.
		windowFirst = index;
		windowCount = entries;
	}
}
