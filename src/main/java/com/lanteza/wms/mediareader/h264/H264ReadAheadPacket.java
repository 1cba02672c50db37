/*
 * Mutable record of one sample to read ahead: the file offset, size and description are given on
 * creation, and buffer and boffset are filled once the bytes are read.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read ahead request: where it lies in the file, its size and sample description,
 * and, once read, where it lies in the request's buffer.
 */
public class H264ReadAheadPacket
{
	public long foffset = 0;
	public long size = 0;
	public long sampleDesc = 0;
	public byte[] buffer = null;
	public int boffset = 0;
	public boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);
		// The clone shares the same buffer array, so both packets see the same bytes.
		packet.buffer = buffer;
		packet.boffset = boffset;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}
}
