/*
 * Stand-in for the modified MINA 1.x ByteBuffer, which no registry serves: only the members this
 * project calls, over java.nio.ByteBuffer. There is no buffer pool: acquire and release keep no
 * count and the garbage collector frees the buffers.
 */
package org.apache.mina.common;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ByteBuffer
{
	private java.nio.ByteBuffer buf = null;
	private boolean autoExpand = false;
	private FastMinaMessage extra = null;

	protected ByteBuffer(java.nio.ByteBuffer buf)
	{
		this.buf = buf;
	}

	public static ByteBuffer allocate(int capacity)
	{
		return allocate(capacity, false);
	}

	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		return new ByteBuffer(direct ? java.nio.ByteBuffer.allocateDirect(capacity) : java.nio.ByteBuffer.allocate(capacity));
	}

	public static ByteBuffer wrap(byte[] array)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(array));
	}

	public static ByteBuffer wrap(byte[] array, int offset, int length)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(array, offset, length));
	}

	/**
	 * The java.nio buffer this one works on.
	 */
	public java.nio.ByteBuffer buf()
	{
		return buf;
	}

	public void acquire()
	{
	}

	public void release()
	{
	}

	public byte[] array()
	{
		return buf.array();
	}

	public int arrayOffset()
	{
		return buf.arrayOffset();
	}

	public int position()
	{
		return buf.position();
	}

	public ByteBuffer position(int newPosition)
	{
		autoExpand(newPosition, 0);
		buf.position(newPosition);
		return this;
	}

	public int limit()
	{
		return buf.limit();
	}

	public ByteBuffer limit(int newLimit)
	{
		autoExpand(newLimit, 0);
		buf.limit(newLimit);
		return this;
	}

	public int remaining()
	{
		return buf.remaining();
	}

	public boolean hasRemaining()
	{
		return buf.hasRemaining();
	}

	public ByteBuffer flip()
	{
		buf.flip();
		return this;
	}

	public ByteBuffer setAutoExpand(boolean autoExpand)
	{
		this.autoExpand = autoExpand;
		return this;
	}

	/**
	 * Attaches the list of buffers an encoder wants written in place of this buffer's bytes.
	 */
	public void setExtra(FastMinaMessage extra)
	{
		this.extra = extra;
	}

	public FastMinaMessage getExtra()
	{
		return extra;
	}

	public byte get(int index)
	{
		return buf.get(index);
	}

	public ByteBuffer get(byte[] dst)
	{
		buf.get(dst);
		return this;
	}

	public ByteBuffer get(byte[] dst, int offset, int length)
	{
		buf.get(dst, offset, length);
		return this;
	}

	public ByteBuffer put(byte b)
	{
		autoExpand(1);
		buf.put(b);
		return this;
	}

	public ByteBuffer put(byte[] src)
	{
		autoExpand(src.length);
		buf.put(src);
		return this;
	}

	/**
	 * Copies the remaining bytes of src into this buffer, moving src's position to its limit.
	 */
	public ByteBuffer put(ByteBuffer src)
	{
		autoExpand(src.remaining());
		buf.put(src.buf());
		return this;
	}

	/**
	 * Encodes val with encoder and puts the bytes.
	 */
	public ByteBuffer putString(CharSequence val, CharsetEncoder encoder) throws CharacterCodingException
	{
		if (val.length() == 0)
			return this;
		java.nio.ByteBuffer encoded = encoder.encode(CharBuffer.wrap(val));
		autoExpand(encoded.remaining());
		buf.put(encoded);
		return this;
	}

	private void autoExpand(int needed)
	{
		autoExpand(buf.position(), needed);
	}

	/**
	 * With auto expand on, grows the buffer (keeping its bytes, position and limit) so that
	 * pos + needed bytes fit.
	 */
	private void autoExpand(int pos, int needed)
	{
		if (!autoExpand)
			return;
		int end = pos + needed;
		if (end > buf.limit() && end <= buf.capacity())
		{
			buf.limit(end);
			return;
		}
		if (end <= buf.capacity())
			return;

		int newCapacity = Math.max(end, buf.capacity() * 2);
		java.nio.ByteBuffer newBuf = buf.isDirect() ? java.nio.ByteBuffer.allocateDirect(newCapacity) : java.nio.ByteBuffer.allocate(newCapacity);
		int position = buf.position();
		buf.clear();
		newBuf.put(buf);
		newBuf.limit(end);
		newBuf.position(position);
		buf = newBuf;
	}
}
