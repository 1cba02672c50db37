/*
 * Holds one message's bytes in an array sized up front, with dataLevel counting how many have
 * arrived. AddData and addDataEx fill it and return getMissing, which reaches 0 when the packet is
 * complete. SetDataBuffer installs finished bytes at once, and clone shares the array.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;
import java.util.Arrays;

// one whole media or data message (FLV tag body): type, stream id, timecodes and the bytes, filled in one or more steps
public class AMFPacket implements Cloneable
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = new byte[0];
	private int dataLevel = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	// appends bytes; returns the count still missing (0: the packet is complete)
	public int addData(byte[] buffer, int offset, int len)
	{
		// Bytes past size are dropped. With size 100, dataLevel 90 and len 20, ten bytes are
		// copied and 0 is returned.
		int copyLen = Math.min(len, size - dataLevel);
		if (copyLen > 0)
		{
			System.arraycopy(buffer, offset, data, dataLevel, copyLen);
			dataLevel += copyLen;
		}
		return getMissing();
	}

	// copies bytes to the given place in the packet; returns the count still missing
	public int addDataEx(byte[] buffer, int offset, int dataOffset, int len)
	{
		System.arraycopy(buffer, offset, data, dataOffset, len);
		// DataLevel becomes the highest end written, so gaps count as filled. Writing 10 bytes at
		// offset 50 of an empty packet of 100 leaves 40 missing.
		if (dataOffset + len > dataLevel)
			dataLevel = dataOffset + len;
		return getMissing();
	}

	public int getMissing()
	{
		return size - dataLevel;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps the array itself, limited to size.
		return ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] buffer)
	{
		// The given array is kept, not copied, and the packet counts as complete.
		this.data = buffer == null ? new byte[0] : buffer;
		this.size = this.data.length;
		this.dataLevel = this.size;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		// A duplicate is read so that the caller's buffer position does not move.
		ByteBuffer source = buffer.duplicate();
		byte[] bytes = new byte[source.remaining()];
		source.get(bytes);
		setDataBuffer(bytes);
	}

	// keeps only the first len bytes
	public void truncatePacket(int len)
	{
		// A negative length, or one not below size, leaves the packet unchanged.
		if (len < 0 || len >= size)
			return;
		data = Arrays.copyOf(data, len);
		size = len;
		if (dataLevel > len)
			dataLevel = len;
	}

	public int getFirstByte()
	{
		// Returns an unsigned value from 0 to 255; an empty packet also gives 0.
		return size > 0 ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xFF : 0;
	}

	public int getSize()
	{
		return size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	// a copy that shares the bytes
	public AMFPacket clone()
	{
		try
		{
			return (AMFPacket)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This cannot happen, because the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	public String toString()
	{
		return "{AMFPacket: type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode + " seq:" + seq + "}";
	}
}
