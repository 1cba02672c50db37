/*
 * Stores written bytes as an ordered list of blocks plus one open block that is still filling;
 * size counts both. A write by reference closes the open block first, so output order follows
 * write order. getBuffers wraps the stored arrays without copying, while toByteArray copies
 * everything into one array. Referenced buffers are never copied, so the caller's later changes to
 * them show in the output.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// collects bytes in blocks of blockSize bytes, or as the caller's own buffers where written by reference
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private int blockSize = 8192;
	private List<Block> blocks = new ArrayList<Block>();
	private byte[] current = null;
	private int currentLen = 0;
	private int size = 0;

	private static class Block
	{
		byte[] buffer = null;
		int offset = 0;
		int len = 0;

		Block(byte[] buffer, int offset, int len)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
		}
	}

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		if (blockSize > 0)
			this.blockSize = blockSize;
	}

	public void write(int b)
	{
		// Blocks are made lazily, on the first byte that does not fit.
		if (current == null || currentLen >= current.length)
			newBlock();
		current[currentLen++] = (byte)b;
		size++;
	}

	public void write(byte[] buffer, int offset, int len)
	{
		while (len > 0)
		{
			if (current == null || currentLen >= current.length)
				newBlock();
			// With blockSize 8192, 8000 used and 500 to write, 192 bytes finish this block and 308
			// start a new one.
			int count = Math.min(len, current.length - currentLen);
			System.arraycopy(buffer, offset, current, currentLen, count);
			currentLen += count;
			offset += count;
			len -= count;
			size += count;
		}
	}

	public void write(byte[] buffer, int offset, int len, boolean reference)
	{
		if (!reference)
		{
			write(buffer, offset, len);
			return;
		}
		if (len <= 0)
			return;
		// The half-filled block is closed here and its unused tail is never filled; the next
		// copying write starts a fresh block after the reference.
		closeBlock();
		blocks.add(new Block(buffer, offset, len));
		size += len;
	}

	private void newBlock()
	{
		closeBlock();
		current = new byte[blockSize];
		currentLen = 0;
	}

	// the filled part of the block being written joins the list
	private void closeBlock()
	{
		// An empty block is not listed, so closing twice adds nothing.
		if (current != null && currentLen > 0)
			blocks.add(new Block(current, 0, currentLen));
		current = null;
		currentLen = 0;
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		blocks = new ArrayList<Block>();
		current = null;
		currentLen = 0;
		size = 0;
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>(blocks.size() + 1);
		for (Block block : blocks)
			ret.add(ByteBuffer.wrap(block.buffer, block.offset, block.len));
		// The open block is included without closing it, so later writes keep filling the same
		// array.
		if (current != null && currentLen > 0)
			ret.add(ByteBuffer.wrap(current, 0, currentLen));
		return ret;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (Block block : blocks)
		{
			System.arraycopy(block.buffer, block.offset, ret, pos, block.len);
			pos += block.len;
		}
		if (current != null && currentLen > 0)
			System.arraycopy(current, 0, ret, pos, currentLen);
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}
}
