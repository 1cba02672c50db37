/*
 * Checks that RolloverLong extends counters of a given bit width that wrap around into an
 * ever-growing long.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	// RTP (32 bit) and MPEG-TS (33 bit) time stamps that wrap keep growing; a late packet from before a wrap
	// goes back below it, and a small step back is no wrap
	@Test
	public void extendsWrappingTimestamps()
	{
		RolloverLong rtp = new RolloverLong(32);
		rtp.set(0xfffffff0L);
		assertEquals(0xfffffff0L, rtp.get());
		// 0x10 right after 0xfffffff0 is taken as a short step forward across the wrap, so 1<<32
		// is added to it.
		rtp.set(0x10);
		assertEquals(0x100000010L, rtp.get());
		rtp.set(0xfffffff8L);
		assertEquals(0xfffffff8L, rtp.get());
		rtp.set(0x20);
		assertEquals(0x100000020L, rtp.get());
		rtp.set(0x18);
		assertEquals(0x100000018L, rtp.get());

		RolloverLong pts = new RolloverLong(33);
		pts.set(-1L);	// only the low 33 bits count
		assertEquals((1L << 33) - 1, pts.get());
		pts.set(90000);
		assertEquals((1L << 33) + 90000, pts.get());
		// setAbs sets the value outright, so the next set is judged from 5, and 7 stays in the
		// first round.
		pts.setAbs(5);
		pts.set(7);
		assertEquals(7, pts.get());
	}
}
