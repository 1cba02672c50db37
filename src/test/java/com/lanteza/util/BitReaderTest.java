/*
 * Checks that BitReader reads unsigned and signed fields, skips bits, counts bits read, and
 * refuses to read past its window.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BitReaderTest
{
	// fields across byte edges, two's complement deltas (the AU header CTS/DTS deltas of RTP AAC), skips, and no
	// read past the window given
	@Test
	public void readsFieldsAcrossBytes()
	{
		// A window of 2 bytes starting at offset 1 holds 16 bits. The reads and the skip below
		// take 3+5+1+1+6 = 16 bits, so count is 16 and remaining is 0.
		BitReader br = new BitReader(new byte[]{0x55, (byte)0xb7, (byte)0xe0, 0x7f}, 1, 2);
		assertEquals(0x5, br.getInt(3));
		assertEquals(-9, br.getIntSigned(5));
		assertEquals(-1, br.getIntSigned(1));
		br.skip(1);
		assertEquals(0x20, br.getInt(6));
		assertEquals(16, br.count());
		assertEquals(0, br.remaining());
		try
		{
			br.getBit();
			fail();
		}
		catch (IndexOutOfBoundsException e)
		{
		}
		// A full 32-bit read fills the whole int with no overflow.
		assertEquals(0xffffffff, new BitReader(new byte[]{-1, -1, -1, -1}).getInt(32));
	}
}
