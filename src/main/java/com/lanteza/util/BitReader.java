/*
 * Keeps a bit position counted from offset across len bytes. getBit throws once every bit is used,
 * and getInt and getIntSigned assemble values from successive bits. skip only moves the position,
 * so skipping beyond the end makes the next getBit throw.
 */
package com.lanteza.util;

// reads a byte array bit by bit, most significant bit first
public class BitReader
{
	private byte[] buffer = null;
	private int offset = 0;
	private int lengthBits = 0;
	private int position = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int len)
	{
		this(buffer, 0, len);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.lengthBits = len * 8;
	}

	public int getBit()
	{
		if (position >= lengthBits)
			throw new IndexOutOfBoundsException("BitReader: no bits left");
		// Bit 10 is byte offset+1 shifted right by 5; the sign extension of a negative byte does
		// not matter because only the lowest bit is kept.
		int b = buffer[offset + (position >> 3)] >> (7 - (position & 7));
		position++;
		return b & 1;
	}

	// the next n bits (up to 32) as an unsigned value
	public int getInt(int n)
	{
		int ret = 0;
		for (int i = 0; i < n; i++)
			ret = (ret << 1) | getBit();
		return ret;
	}

	// the next n bits as a two's complement value
	public int getIntSigned(int n)
	{
		int ret = getInt(n);
		// For n = 4 the bits 1110 read as 14, and 14 − 16 = −2; with n = 32 the int is already
		// signed.
		if (n > 0 && n < 32 && (ret & (1 << (n - 1))) != 0)
			ret -= 1 << n;
		return ret;
	}

	public void skip(int n)
	{
		position += n;
	}

	// bits read so far
	public int count()
	{
		return position;
	}

	public int remaining()
	{
		return lengthBits - position;
	}
}
