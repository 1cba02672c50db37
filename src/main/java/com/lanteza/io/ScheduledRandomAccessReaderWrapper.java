/*
 * Serves reads of a wrapped reader from in-memory blocks while keeping its own read position. read
 * copies from currentBlock; once the copy passes the trigger inside a full block, scheduleNext
 * starts the following block, either on a pool thread or inline. getBlock then waits for that
 * block and adopts it, or reads a fresh block at the position. Block.run locks the wrapped reader
 * around each seek and read pair, so background reads never interleave with other users of the
 * same reader. Block.run must never take this wrapper's monitor, because open, close and read wait
 * for blocks while holding it.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

// reads a file through blocks of readAheadSize bytes; once the reading passes readAheadTrigger bytes into a block
// the next block is read ahead on the virtual host's IOScheduler
public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	private IMediaStream stream = null;
	private IRandomAccessReader reader = null;
	/**
	 * Used whenever the constructor gets a non-positive size.
	 */
	private int readAheadSize = 16384;
	private int readAheadTrigger = 8192;
	private long position = 0;
	private Block currentBlock = null;
	private Block nextBlock = null;

	/**
	 * A background read job: run fills a new array, then publishes it under the block's own
	 * monitor, and waitForComplete blocks until that has happened.
	 */
	private class Block implements Runnable
	{
		long filePos = 0;
		byte[] buffer = null;
		int len = 0;
		boolean complete = false;

		Block(long filePos)
		{
			this.filePos = filePos;
		}

		public void run()
		{
			// A fresh array for every run means a block never overwrites bytes a reader may still
			// be copying.
			byte[] data = new byte[readAheadSize];
			int total = 0;
			synchronized (reader)
			{
				reader.seek(filePos);
				while (total < data.length)
				{
					int count = reader.read(data, total, data.length - total);
					// A count of zero or less ends the block early, so a block at the end of the
					// file has len below readAheadSize.
					if (count <= 0)
						break;
					total += count;
				}
			}

			synchronized (this)
			{
				buffer = data;
				len = total;
				// complete is set together with buffer and len under the monitor, and notifyAll
				// wakes every waiter.
				complete = true;
				notifyAll();
			}
		}

		synchronized void waitForComplete()
		{
			while (!complete)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					// On interrupt this returns early with the flag set again; the block may still
					// be incomplete with len 0, and contains then answers false.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		boolean contains(long pos)
		{
			// Compares against len, so an incomplete or empty block contains no position.
			return pos >= filePos && pos < filePos + len;
		}
	}

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		if (readAheadSize > 0)
			this.readAheadSize = readAheadSize;
		// The trigger never exceeds the block size; with size 16384 and trigger 20000 it becomes
		// 16384, so read-ahead starts only once a block's last byte is copied.
		this.readAheadTrigger = Math.min(readAheadTrigger, this.readAheadSize);
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	// starts reading at the beginning; the wrapped reader is opened and closed by its owner
	public synchronized void open() throws IOException
	{
		// Waiting for a read-ahead still in flight means no background read is touching the
		// wrapped reader after open or close returns, and no stale block serves the new position.
		dropBlocks();
		position = 0;
	}

	public synchronized void close() throws IOException
	{
		dropBlocks();
	}

	private void dropBlocks()
	{
		if (nextBlock != null)
			nextBlock.waitForComplete();
		currentBlock = null;
		nextBlock = null;
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long length()
	{
		return reader.length();
	}

	public synchronized long getFilePointer()
	{
		return position;
	}

	public synchronized void seek(long pos)
	{
		// Only moves the position; kept blocks are reused if they still contain it.
		position = pos < 0 ? 0 : pos;
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getPath()
	{
		return reader.getPath();
	}

	/**
	 * Example with size 16384 and trigger 8192, reading 20000 bytes from 0: the first pass reads
	 * block 0–16384 inline, copies 16384 bytes and schedules the block at 16384; the second pass
	 * adopts that block and copies 3616. At end of file this returns 0, not -1.
	 */
	public synchronized int read(byte[] data, int doff, int len)
	{
		int totalRead = 0;
		while (totalRead < len)
		{
			Block block = getBlock(position);
			if (block == null || !block.contains(position))
				break;

			int blockOffset = (int)(position - block.filePos);
			int count = Math.min(len - totalRead, block.len - blockOffset);
			System.arraycopy(block.buffer, blockOffset, data, doff + totalRead, count);
			totalRead += count;
			position += count;

			// A short block means the end of the file was reached, so nothing is scheduled past
			// it.
			if (blockOffset + count >= readAheadTrigger && nextBlock == null && block.len == readAheadSize)
				scheduleNext(block.filePos + block.len);
		}
		return totalRead;
	}

	// the block that holds pos: the current one, the one read ahead, or one read now
	private Block getBlock(long pos)
	{
		if (currentBlock != null && currentBlock.contains(pos))
			return currentBlock;

		// The read-ahead block is always consumed; after a seek elsewhere it is discarded and a
		// block is read at pos instead.
		if (nextBlock != null)
		{
			nextBlock.waitForComplete();
			Block block = nextBlock;
			nextBlock = null;
			if (block.contains(pos))
			{
				currentBlock = block;
				return currentBlock;
			}
		}

		// Reads on the calling thread; currentBlock is replaced even by an empty block, but an
		// empty block is reported as null.
		Block block = new Block(pos);
		block.run();
		currentBlock = block;
		return block.len > 0 ? block : null;
	}

	private void scheduleNext(long filePos)
	{
		// nextBlock is set before running, so an inline run still leaves it for getBlock to adopt.
		nextBlock = new Block(filePos);
		IOScheduler scheduler = null;
		try
		{
			if (stream != null && stream.getStreams() != null && stream.getStreams().getVHost() != null)
				scheduler = stream.getStreams().getVHost().getIOScheduler();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).warn("ScheduledRandomAccessReaderWrapper.scheduleNext: " + e.toString());
		}

		// With no scheduler found, or a lookup that threw, the block is read inline; executeRaw
		// itself also runs inline until the scheduler has been initialised.
		if (scheduler != null)
			scheduler.executeRaw(nextBlock);
		else
			nextBlock.run();
	}
}
